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
}
