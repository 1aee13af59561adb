/*
 * Click handler that opens a tooltip listing four view types, anchored to the fragment's view-type
 * button. Picking an entry switches the fragment's view type and then dismisses the tooltips. The
 * tooltip view is kept in fragment.moveTooltip, which this handler checks before building another
 * one. A touch on the tooltip layout also calls dismissTooltips.
 */
package com.alnomex.evgenie.calendar_v2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.app.R;

import java.util.ArrayList;

final class ShowViewTypeChoiceClickListener implements View.OnClickListener {
    final NativeCalendarDayFragment fragment;

    ShowViewTypeChoiceClickListener(NativeCalendarDayFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        // A tooltip is built only when none is recorded, so clicks do nothing while moveTooltip is
        // non-null.
        if (fragment.moveTooltip == null) {
            View contentView = ((LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.events_fragment_tooltips_list_choice, null);
            ListView listView = (ListView) contentView.findViewById(R.id.tooltip_choice_list);
            // Labels are added in the order the item-click switch expects: positions 0 to 3 map to
            // the overview, day, scaled and work view types.
            ArrayList<String> values = new ArrayList();
            values.add(EvgenieApplication.getAppContext().getResources().getString(R.string.calendar__type_cool));
            values.add(EvgenieApplication.getAppContext().getResources().getString(R.string.calendar__type_super_cool));
            values.add(EvgenieApplication.getAppContext().getResources().getString(R.string.calendar__type_simple));
            values.add(EvgenieApplication.getAppContext().getResources().getString(R.string.calendar__type_workaholic));
            listView.setAdapter(new ArrayAdapter(fragment.getActivity(), android.R.layout.simple_list_item_1, values));
            // Storing the returned view in moveTooltip is what makes the null check above skip
            // later clicks.
            fragment.moveTooltip = fragment.toolTipLayout.showToolTipForView(new com.nhaarman.supertooltips.ToolTip().withContentView(contentView).withShadow().withAnimationType(com.nhaarman.supertooltips.ToolTip.AnimationType.FROM_MASTER_VIEW), fragment.viewTypeButton);
            // Clicks on the tooltip itself are ignored.
            fragment.moveTooltip.setOnToolTipViewClickedListener(new com.nhaarman.supertooltips.ToolTipView.OnToolTipViewClickedListener() {
                @Override
                public final void onToolTipViewClicked(com.nhaarman.supertooltips.ToolTipView toolTip) {
                }
            });
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // The position follows the add order of the values, so tapping the third label
                    // gives position 2 and selects the scaled view type.
                    switch (position) {
                        case 0:
                            NativeCalendarDayFragment.selectOverviewViewType(fragment);
                            break;
                        case 1:
                            NativeCalendarDayFragment.selectDayViewType(fragment);
                            break;
                        case 2:
                            NativeCalendarDayFragment.selectScaledViewType(fragment);
                            break;
                        case 3:
                            NativeCalendarDayFragment.selectWorkViewType(fragment);
                            break;
                        // Any other position falls back to the overview type, the same as position
                        // 0.
                        default:
                            NativeCalendarDayFragment.selectOverviewViewType(fragment);
                            break;
                    }
                    // This runs after every branch, including the default, so the tooltip closes
                    // whatever was picked.
                    fragment.dismissTooltips();
                }
            });
            fragment.toolTipLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public final boolean onTouch(View view, MotionEvent event) {
                    // The touch counts as consumed only when dismissTooltips returns true.
                    return fragment.dismissTooltips();
                }
            });
        }
    }
}
