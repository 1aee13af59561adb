/*
 * Checks how the licence tier gates features. It covers a screen that redirects to the upgrade
 * screen on the free tier, click listeners that run or refuse actions by id, and a layout that
 * hides itself below its tier. The tier is a static field set directly between steps, and tearDown
 * puts it back to FREE and resets shared state so the next test starts on the free tier. Refusals
 * are observed through the snackbar text found in the window's view tree.
 */
package com.alnomex.evgenie.licence;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnomex.evgenie.TestSupport;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.licence.model.LicenceTier;
import com.alnomex.evgenie.licence.view.UpgradeActivity;
import com.alnomex.evgenie.preference.ManageUserLocationsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenceGateTest {

    @After
    public void tearDown() throws Exception {
        LicenceLevelProvider.level = LicenceTier.FREE;
        TestSupport.reset();
    }

    /** The text of the snackbar shown in the activity, null when none is. */
    private static String snackbar(Activity activity) {
        // Idles the main looper first, so a snackbar posted by the click is already in the view
        // tree.
        shadowOf(Looper.getMainLooper()).idle();
        // Searches from the decor view down for the design library's snackbar text view.
        TextView text = find(activity.getWindow().getDecorView(), android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private static TextView find(View view, int id) {
        // Searches depth-first and accepts only a view that is actually shown, so a hidden view
        // with the same id is skipped. The first match in child order wins.
        if (view.getId() == id && view.isShown()) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static TextView find(View view, String text) {
        // Searches depth-first for a text view whose whole text equals the given string. Partial
        // matches do not count.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // A8
    @Test
    public void favouritePlacesOpenTheUpgradeScreenOnTheFreeTier() {
        // the preferences' "favourite places" entry
        Intent places = new Intent(RuntimeEnvironment.getApplication(), ManageUserLocationsActivity.class);
        // On the free tier, the places screen redirects during setup.
        ManageUserLocationsActivity onFree = Robolectric.buildActivity(ManageUserLocationsActivity.class, places).setup().get();
        Intent upgrade = shadowOf(onFree).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), upgrade.getComponent().getClassName());
        // The places screen also finishes itself, so the upgrade screen is the only one left.
        assertTrue(onFree.isFinishing());
        UpgradeActivity screen = Robolectric.buildActivity(UpgradeActivity.class, upgrade).setup().get();
        // The upgrade screen shows its message text somewhere in its view tree.
        assertNotNull(find(screen.getWindow().getDecorView(), screen.getString(R.string.upgrade__msg)));

        LicenceLevelProvider.level = LicenceTier.ADVANCED;
        ManageUserLocationsActivity onAdvanced = Robolectric.buildActivity(ManageUserLocationsActivity.class, places).setup().get();
        // On ADVANCED nothing else is started. The screen stays open and hosts its fragment under
        // the tag fragmentTag.
        assertNull(shadowOf(onAdvanced).getNextStartedActivity());
        assertFalse(onAdvanced.isFinishing());
        assertNotNull(onAdvanced.getSupportFragmentManager().findFragmentByTag("fragmentTag"));
    }

    /** A click on a view whose action needs the given id, gated as the app's screens gate it. */
    private static boolean click(Activity host, String actionId) {
        // A one-element array lets the anonymous listener record that it ran.
        boolean[] ran = {false};
        View view = new View(host);
        ((ViewGroup) host.findViewById(android.R.id.content)).addView(view);
        view.setOnClickListener(new com.alnomex.evgenie.licence.gate.LicenceGatedClickListener(view, actionId) {
            @Override
            protected void onAllowedClick(View v) {
                // Runs only when the gate lets the click through. A refused click leaves the flag
                // false.
                ran[0] = true;
            }
        });
        view.performClick();
        return ran[0];
    }

    @Test
    public void aTierPassesUpToItsLevelAndCloudActionsAskForTheCloudAccount() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        String planned = host.getString(R.string.action_id__create_an_event__planned);
        // On FREE, the simple creation id passes and so does an id the app does not know, but the
        // planned creation id is refused.
        assertTrue(click(host, host.getString(R.string.action_id__create_an_event__simple)));
        assertTrue(click(host, "no-such-action"));
        assertFalse(click(host, planned));

        LicenceLevelProvider.level = LicenceTier.PREMIUM;
        // PREMIUM passes the planned creation but refuses action 21, and the snackbar says a cloud
        // account is needed.
        assertTrue(click(host, planned));
        assertFalse(click(host, "21"));
        assertEquals(host.getString(R.string.need_ticloud_account), snackbar(host));

        LicenceLevelProvider.level = LicenceTier.TICLOUD;
        // TICLOUD passes action 21.
        assertTrue(click(host, "21"));
    }

    @Test
    public void licenceControlledLayoutIsGoneBelowItsTierAndGatesItsClicks() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The layout reads its licence key from the attribute set, here the preferred-place action
        // id.
        android.util.AttributeSet preferredPlaces = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.licenceKey, host.getString(R.string.action_id__place__my_prefered_place_and_tag)).build();
        com.alnomex.evgenie.licence.view.LicenceControlledLinearLayout onFree =
                new com.alnomex.evgenie.licence.view.LicenceControlledLinearLayout(host, preferredPlaces);
        // Below its tier, the layout is gone from the moment it is constructed.
        assertEquals(View.GONE, onFree.getVisibility());
        boolean[] ran = {false};
        ((ViewGroup) host.findViewById(android.R.id.content)).addView(onFree);
        onFree.setOnClickListener(v -> ran[0] = true);
        // The click is swallowed even though a listener is set, and the snackbar names the tier
        // the feature needs.
        onFree.performClick();
        assertFalse(ran[0]);
        assertEquals(host.getString(R.string.available_since_release, "ADVANCED"), snackbar(host));

        LicenceLevelProvider.level = LicenceTier.ADVANCED;
        com.alnomex.evgenie.licence.view.LicenceControlledLinearLayout onAdvanced =
                new com.alnomex.evgenie.licence.view.LicenceControlledLinearLayout(host, preferredPlaces);
        // Built again on ADVANCED, the same key yields a visible layout whose clicks reach the
        // listener.
        assertEquals(View.VISIBLE, onAdvanced.getVisibility());
        onAdvanced.setOnClickListener(v -> ran[0] = true);
        onAdvanced.performClick();
        assertTrue(ran[0]);
    }
}
