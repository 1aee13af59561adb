/*
 * Applies the natures checked in the nature search list: it rebuilds the fragment's selected
 * natures, writes their values into the search summary text and slides the search switcher back to
 * the previous view.
 */
package com.alnomex.evgenie.listView;

import android.util.SparseBooleanArray;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.config.ConfigEventNature;
import com.alnomex.evgenie.config.ConfigEventNatureList;

final class ApplySelectedNaturesClickListener implements View.OnClickListener {
    final EventsMaterialFragment fragment;
    final View rootView;
    final ListView listView;
    final ViewAnimator searchSwitcher;
    final Animation slideLeftIn;
    final Animation slideRightOut;

    ApplySelectedNaturesClickListener(EventsMaterialFragment fragment, View rootView, ListView listView, ViewAnimator searchSwitcher, Animation slideLeftIn, Animation slideRightOut) {
        this.fragment = fragment;
        this.rootView = rootView;
        this.listView = listView;
        this.searchSwitcher = searchSwitcher;
        this.slideLeftIn = slideLeftIn;
        this.slideRightOut = slideRightOut;
    }

    @Override
    public final void onClick(View view) {
        TextView packet = (TextView) this.rootView.findViewById(R.id.events_fragment_search_content_nature_data);
        // A new list is made on each click, so unchecked natures drop out and nothing is kept from
        // an earlier apply.
        this.fragment.selectedNatures = new ConfigEventNatureList();
        SparseBooleanArray checked = this.listView.getCheckedItemPositions();
        String text = "";
        for (int i = 0; i < this.listView.getCount(); i++) {
            if (checked.get(i)) {
                // List position i is taken as item i of the configured natures, so the list rows
                // must be in the same order as getNatures.
                ConfigEventNature p = (ConfigEventNature) EventsMaterialFragment.eventConfig().getNatures().getItem(i);
                this.fragment.selectedNatures.add(p);
                text = text + p.getValue() + ", ";
            }
        }
        if (!text.equals("")) {
            // Drops the trailing ", ": checking Instant and Planned builds "Instant, Planned, "
            // and shows "Instant, Planned", and with nothing checked the text stays empty.
            text = text.substring(0, text.length() - 2);
        }
        packet.setText(text);
        this.searchSwitcher.setInAnimation(this.slideLeftIn);
        this.searchSwitcher.setOutAnimation(this.slideRightOut);
        this.searchSwitcher.showPrevious();
    }
}
