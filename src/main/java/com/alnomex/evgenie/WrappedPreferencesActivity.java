/*
 * Hosts the app's preference screen under a toolbar. onCreate installs the toolbar as the action
 * bar with an up button and a back-style title, makes a tap on the title view close the activity,
 * and puts SettingsFragment, which loads the preferences from XML, into the content frame. The
 * home item, the back key and the title tap all end in finish, which also starts the
 * slide-in-from-left transition.
 */
package com.alnomex.evgenie;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.animation.ActivityTransitions;
import com.alnomex.evgenie.utils.UiHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WrappedPreferencesActivity extends EvAppCompatActivity {
    private static final Logger LOG = LoggerFactory.getLogger(WrappedPreferencesActivity.class);

    public WrappedPreferencesActivity() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.evgenie_preferences);
        Toolbar dt = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(dt);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        try {
            // Android normally runs with assertions off, so a null action bar shows up as a
            // NullPointerException in the catch below and the rest of the bar setup is skipped.
            assert actionBar != null;
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.show();
            // The title reads as the back label, next to the up arrow.
            actionBar.setTitle(getResources().getString(R.string.back));
            actionBar.setSubtitle("");
        }
        catch(Exception e) {
            // do nothing
        }

        // When no title view is returned, no listener is attached and only the up arrow closes the
        // screen.
        TextView t = UiHelper.getToolbarTitleView(toolbar);
        if(t!=null) {
            t.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View v) {
                    finish();
                }
            });
        }

        // Uses the framework fragment manager because SettingsFragment extends the framework
        // PreferenceFragment, not a support fragment.
        getFragmentManager().beginTransaction().replace(R.id.content_frame, new SettingsFragment()).commit();
    }

    /**
     * The home (up) item closes the activity; every other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean consumed = false;
        int id = menuItem.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                consumed=true;
                break;
            default:
                consumed = super.onOptionsItemSelected(menuItem);
                break;
        }

        return consumed;
    }

    /**
     * Errors from the animation are logged and swallowed, so closing the screen goes ahead even if
     * the transition fails.
     */
    private void startTransition() {
        try {
            new ActivityTransitions();
            ActivityTransitions.slideInFromLeft(this);
        }
        catch(Exception e) {
            LOG.error("WrappedPreferencesActivity.animateTransition(): " + e.getMessage(), e);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        finish();
        startTransition();
        return;
    }

    @Override
    public void finish() {
        // The transition runs after super.finish, so every caller of finish, including the title
        // listener and the home item, gets it.
        super.finish();
        startTransition();
    }

    /**
     * A public static nested class, so the framework can recreate it through its no-argument
     * constructor.
     */
    public static final class SettingsFragment extends PreferenceFragment {
        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.evgenie_preferences);
        }

        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = super.onCreateView(inflater, container, savedInstanceState);
            // Gives the preference list a solid theme-gray background.
            rootView.setBackgroundColor(getResources().getColor(R.color.appThemeGray));

            return rootView;
        }
    }

}
