package com.alnomex.evgenie.listView;

import android.view.View;

final class EventsMaterialFragmentClosure10 implements View.OnClickListener {
    final EventsMaterialFragment fragment;
    final View rootView;

    EventsMaterialFragmentClosure10(EventsMaterialFragment fragment, View rootView) {
        this.fragment = fragment;
        this.rootView = rootView;
    }

    @Override
    public final void onClick(View v) {
        EventsMaterialFragment.access$12000(this.fragment, this.rootView);
    }
}
