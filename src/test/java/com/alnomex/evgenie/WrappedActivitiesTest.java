/*
 * Checks under Robolectric that the fragment wrapper activity shows the screen named by the
 * "com.alnomex.evgenie.ActivityToOpen" extra in android.R.id.content, that it keeps exactly one
 * fragment there after being recreated, and that the preferences wrapper shows its settings
 * fragment under a toolbar titled "Back". Each test builds an activity through its lifecycle, runs
 * the main looper so pending fragment transactions commit, then asserts on the fragment manager
 * and on finishing.
 */
package com.alnomex.evgenie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.dataimport.ImportFragment;
import com.alnomex.evgenie.eventTemplate.EventTemplateFragment;
import com.alnomex.evgenie.invitation.MissingResponsesFragment;
import com.alnomex.evgenie.msg.MessageTemplatesFragment;
import com.alnomex.evgenie.notification.NotificationMaterialFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WrappedActivitiesTest {

    /**
     * JUnit builds a new test instance for each test, so each test reads the Application that
     * Robolectric made for it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        // Drops the app's singletons and empties its data folder, so a database or cache from this
        // test never reaches the next one.
        TestSupport.reset();
    }

    // S5
    @Test
    public void wrappedFragmentsActivityHostsTheScreenTheIntentNames() throws Exception {
        // names and screens are parallel arrays: names[i] is the extra value that must open
        // screens[i]. For example, "Import" at index 3 pairs with ImportFragment, so a new screen
        // has to be added to both arrays at the same index.
        String[] names = {"Models", "Notifications", "Msg_templates", "Import", "Missed_responses"};
        Class<?>[] screens = {EventTemplateFragment.class, NotificationMaterialFragment.class, MessageTemplatesFragment.class,
                ImportFragment.class, MissingResponsesFragment.class};
        for (int i = 0; i < names.length; i++) {
            Intent intent = new Intent(app, WrappedFragmentsActivity.class).putExtra("com.alnomex.evgenie.ActivityToOpen", names[i]);
            // setup() runs create, start and resume, and idling the main looper then finishes any
            // transaction that was committed asynchronously before the lookup.
            WrappedFragmentsActivity activity = Robolectric.buildActivity(WrappedFragmentsActivity.class, intent).setup().get();
            ShadowLooper.idleMainLooper();

            // The fragment is looked up by its container id, so the activity must add it to
            // android.R.id.content itself and not to a view inside its own layout.
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
            assertTrue(names[i] + ": " + shown, screens[i].isInstance(shown));
            assertTrue(names[i], shown.isResumed());
            assertNotNull(names[i], shown.getView());

            // With one fragment and nothing on the back stack, back finishes the host; a fragment
            // left on the back stack would keep isFinishing false.
            activity.onBackPressed();
            assertTrue(names[i], activity.isFinishing());
        }
    }

    // S5: after recreation the restored fragment is not stacked with a newly added one
    @Test
    public void recreatedWrappedFragmentsActivityHoldsOneFragment() throws Exception {
        Intent intent = new Intent(app, WrappedFragmentsActivity.class).putExtra("com.alnomex.evgenie.ActivityToOpen", "Models");
        ActivityController<WrappedFragmentsActivity> controller = Robolectric.buildActivity(WrappedFragmentsActivity.class, intent).setup();
        // recreate() saves state and rebuilds the activity, so the FragmentManager restores the
        // old fragment; an onCreate that always adds a new one would leave two fragments in
        // content.
        controller.recreate();
        ShadowLooper.idleMainLooper();

        int inContent = 0;
        // The null check guards against empty slots in the support fragment list, and only
        // fragments whose container is android.R.id.content are counted.
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            if (f != null && f.getId() == android.R.id.content) {
                inContent++;
            }
        }
        assertEquals(1, inContent);
    }

    // S5
    @Test
    public void wrappedPreferencesActivityShowsTheSettingsUnderABackToolbar() throws Exception {
        WrappedPreferencesActivity activity = Robolectric.buildActivity(WrappedPreferencesActivity.class,
                new Intent(app, WrappedPreferencesActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();

        assertEquals("Back", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        // PreferenceFragment is a platform fragment, so it is found through getFragmentManager and
        // not the support manager.
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(settings instanceof WrappedPreferencesActivity.SettingsFragment);
        assertNotNull(settings.getView());
        assertNotNull(settings.findPreference("key_pref_confidentiality_lock_delay"));
        assertTrue(settings.findPreference("key_pref_shake_start_evgenie_level") instanceof ListPreference);

        // Simulates a tap on the toolbar's home (up) arrow, which must finish the screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
