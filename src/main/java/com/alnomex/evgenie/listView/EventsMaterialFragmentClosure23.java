package com.alnomex.evgenie.listView;

import android.view.View;

final class EventsMaterialFragmentClosure23 implements View.OnClickListener {
    final EventsMaterialFragment fragment;

    EventsMaterialFragmentClosure23(EventsMaterialFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        EventsMaterialFragment.access$8000(this.fragment);
    }
}
