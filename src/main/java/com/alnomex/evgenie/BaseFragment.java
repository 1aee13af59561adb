/*
 * Base of the fragments that inflate one layout (getLayoutId) and then bind its views
 * (onViewCreated); isLoaded tells whether the view has been built once.
 */
package com.alnomex.evgenie;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseFragment extends Fragment {

    private boolean loaded;

    protected abstract int getLayoutId();

    protected abstract void onViewCreated(View view);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        onViewCreated(view);
        loaded = true;
        return view;
    }

    protected boolean isLoaded() {
        return loaded;
    }

    /** Unhooks the drawables of a view tree and empties its groups, so a destroyed view frees its bitmaps. */
    protected void unbindDrawables(View view) {
        if (view == null)
            return;
        if (view.getBackground() != null)
            view.getBackground().setCallback(null);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            ((ViewGroup) view).removeAllViews();
        }
    }
}
