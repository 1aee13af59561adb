/*
 * Supplies a two-page ViewPager for one participant row. Page 0 is the participant view built by
 * EventEditFragment.createParticipantView, and page 1 is the back view from
 * createParticipantBackView. Each page view serves as its own key object, which isViewFromObject
 * checks by identity.
 */
package com.alnomex.evgenie.edition;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.alnomex.evgenie.model.AddressBookPersonEntry;

final class ParticipantRowPagerAdapter extends PagerAdapter {
    final EventEditFragment fragment;
    final ViewPager pager;
    final AddressBookPersonEntry entry;

    ParticipantRowPagerAdapter(EventEditFragment fragment, ViewPager pager, AddressBookPersonEntry entry) {
        super();
        this.fragment = fragment;
        this.pager = pager;
        this.entry = entry;
    }

    @Override
    public final int getCount() {
        // Fixed at two pages, the front and the back of the participant row.
        return 2;
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        View page = null;
        switch(position) {
            case 0: {
                page = EventEditFragment.createParticipantView(this.fragment, this.pager, this.entry);
                break;
            }
            case 1: {
                page = EventEditFragment.createParticipantBackView(this.fragment, this.entry);
                break;
            }
            default: {
                break;
            }
        }

        // The page is inserted at index 0 of the container and returned as the key that ViewPager
        // later passes to isViewFromObject.
        container.addView(page, 0);
        return page;
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
