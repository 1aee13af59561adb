/*
 * Template for list fragments: onCreateView inflates the layout whose id the subclass returns,
 * then passes the inflated view to the subclass's setupView before returning it. Both lifecycle
 * overrides are final, so subclasses can customise only through the two abstract hooks.
 */
package com.alnomex.evgenie;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseLayoutFragment extends ListFragment {
    private static final Logger LOG = LoggerFactory.getLogger(BaseLayoutFragment.class);

    public BaseLayoutFragment() {
        super();
    }

    protected abstract void setupView(View currentView);
    protected abstract int getLayoutResId();

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View currentView = inflater.inflate(getLayoutResId(), container, false);
        setupView(currentView);
        return currentView;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
    }
}
