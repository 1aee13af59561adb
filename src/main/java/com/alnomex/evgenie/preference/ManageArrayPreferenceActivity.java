/*
 * Hosts one configuration list editor, the ManageArrayPreferenceFragment subclass whose class name
 * the preferences screen sends in EXTRA_FRAGMENT, and the forms the editor opens over it
 * (AddItemFragment): showFragment puts a form on top, closeFragment (or Back) takes it away.
 */
package com.alnomex.evgenie.preference;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.alnomex.evgenie.EvAppCompatActivity;

public class ManageArrayPreferenceActivity extends EvAppCompatActivity {

    public static final String EXTRA_FRAGMENT = "com.alnomex.evgenie.preference.EXTRA_FRAGMENT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the fragment manager restores the editor itself.
        if (savedInstanceState == null) {
            Fragment fragment = Fragment.instantiate(this, getIntent().getStringExtra(EXTRA_FRAGMENT));
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    public void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment)
                .addToBackStack(null)
                .commit();
    }

    public void closeFragment(Fragment fragment) {
        getSupportFragmentManager().popBackStack();
    }
}
