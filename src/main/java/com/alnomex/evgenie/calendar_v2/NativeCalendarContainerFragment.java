package com.alnomex.evgenie.calendar_v2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alnomex.evgenie.app.R;

/**
 * The calendar tab: the place the hosting activity swaps the day, weeks and month views into. It
 * opens the view of the zoom level last chosen.
 */
public class NativeCalendarContainerFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The place is a child: a layout's <fragment> tag gives its own id to the root view.
        FrameLayout root = new FrameLayout(inflater.getContext());
        FrameLayout content = new FrameLayout(inflater.getContext());
        content.setId(R.id.mainContentFragment);
        root.addView(content);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        CalendarActivityCallbacks callbacks = (CalendarActivityCallbacks) getActivity();
        int viewType = AbstractCalendarFragment.getViewType();
        if (viewType == 4) {
            callbacks.showWeeks(null, true);
        } else if (viewType == 2 || viewType == 3) {
            callbacks.showMonth(viewType);
        } else {
            callbacks.showDay(null, viewType);
        }
    }

    /**
     * The view shown in this tab goes with the tab's view, so the next view of the tab shows one
     * again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Fragment shown = getFragmentManager().findFragmentById(R.id.mainContentFragment);
        if (shown != null) {
            getFragmentManager().beginTransaction().remove(shown).commitAllowingStateLoss();
        }
    }
}
