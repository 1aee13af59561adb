/*
 * Shows an event-editing fragment as the whole screen content, and offers static launchers that
 * open this screen from a context, an activity or a fragment. Every launcher goes through launch,
 * which builds the intent from optional data and type, extras and flags. It then picks a
 * for-result or a plain start and plays a slide-in transition, or only shows a toast when
 * DeviceManager reports the device inactive. On a first creation the activity also dismisses, off
 * the main thread, a notification whose id came in the extras. The fragment is saved and restored
 * under the key "mContent".
 */
package com.alnomex.evgenie.edition;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.alnomex.evgenie.EvAppCompatActivity;
import com.alnomex.evgenie.animation.ActivityTransitions;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.device.DeviceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventDetailActivity extends EvAppCompatActivity {
    private static final Logger logger = LoggerFactory.getLogger(EventDetailActivity.class);

    private EventEditFragment content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the fragment is fetched back under the key that onSaveInstanceState wrote,
        // instead of a new one being built, and it is handed to b on the content container.
        if (savedInstanceState != null) {
            this.content = (EventEditFragment) getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, this.content).commit();
        } else {
            this.content = new EventEditFragment();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, this.content).commit();

            try {
                // getExtras() returns null when the intent has no extras. The exception that
                // follows is caught below and only logged. -1 marks an absent notification id.
                final long idNotif = this.getIntent().getExtras().getLong("com.alnomex.evgenie.EXTRA_NOTIFICATION_ID", -1);
                if (idNotif!=-1) {
                    // The DataAccess call runs on a new thread so it stays off the UI thread.
                    // Nothing waits for it or reports its result.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            DataAccess instance = DataAccess.getInstance();
                            instance.dismissEventNotification(idNotif);
                        }
                    }).start();
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the fragment reference under "mContent", the key onCreate reads back after
        // recreation.
        getSupportFragmentManager().putFragment(outState, "mContent", this.content);
    }

    @Override
    public void onBackPressed() {
        // Back only finishes, so the ActivityTransitions.slideInFromLeft call inside finish also runs for back presses.
        this.finish();
    }

    @Override
    public void finish() {
        super.finish();
        ActivityTransitions.slideInFromLeft(this);
    }

    /* *********************** */
    /*      STATIC CALLS       */

    public static void start(Context activity, Bundle extras, int flags, int forResult) {
        launch(activity, null, extras, flags, forResult, null, null);
    }

    public static void start(Context activity, Bundle extras, int flags) {
        // forResult -1 makes launch use a plain start.
        launch(activity, null, extras, flags, -1, null, null);
    }

    public static void startFromFragment(Context activity, Fragment fragment, Bundle extras, int flags, int forResult) {
        launch(activity, fragment, extras, flags, forResult, null, null);
    }

    public static void startWithData(Context activity, Bundle extras, int flags, int forResult, Uri data, String type) {
        launch(activity, null, extras, flags, forResult, data, type);
    }

    /** Consults the event with this id. */
    public static void launch(Activity activity, String eventId) {
        openVisitConsulting(activity, eventId);
    }

    public static void launch(Context activity, Fragment fragment, Bundle extras, int flags, int forResult) {
        startFromFragment(activity, fragment, extras, flags, forResult);
    }

    public static void startForResult(Activity activity, Bundle extras, int requestCode) {
        start(activity, extras, -1, requestCode);
    }

    /**
     * A flags value below zero adds no flags. A for-result start needs both a positive request
     * code and an Activity context. For example, forResult -1 from openVisitConsulting gives
     * startActivity even when the context is an Activity. When a fragment is passed, it does the
     * start, so the result comes back to the fragment rather than to the activity.
     */
    private static void launch(Context activity, Fragment fragment, Bundle extras, int flags, int forResult, Uri data, String type) {
        if (DeviceManager.isActive()) {
            Intent toBeStarted = new Intent().setClass(activity, EventDetailActivity.class);
            // Data and type are only set as a pair; either one alone is ignored.
            if (data!=null && type!=null) {
                toBeStarted.setDataAndType(data, type);
            }
            if (extras != null) {
                toBeStarted.putExtras(extras);
            }
            if (flags >= 0) {
                toBeStarted.addFlags(flags);
            }

            if (forResult > 0 && activity instanceof Activity) {
                if (fragment != null) {
                    fragment.startActivityForResult(toBeStarted, forResult);
                } else {
                    ((Activity) activity).startActivityForResult(toBeStarted, forResult);
                }
            } else {
                if (fragment != null) {
                    fragment.startActivity(toBeStarted);
                } else {
                    activity.startActivity(toBeStarted);
                }
            }

            // The transition needs an Activity context. If it throws, the error is only logged,
            // and the screen that was already started stays open.
            if (activity instanceof Activity) {
                try {
                    ActivityTransitions activityTransitions = new ActivityTransitions();
                    activityTransitions.slideInFromRight((Activity) activity);
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        } else {
            try {
                // An inactive device starts nothing. It only gets the suspended message, and a
                // failure to show that message is logged.
                Toast.makeText(activity, activity.getResources().getString(R.string.device_suspended), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Puts the visit id and the consulting action into the extras, adds FLAG_ACTIVITY_NEW_TASK,
     * and passes -1 so the screen is never started for result.
     */
    public static void openVisitConsulting(Activity activity, String visitId) {
        Bundle extras = new Bundle();
        extras.putString("com.alnomex.evgenie.EXTRA_VISIT_ID", visitId);
        extras.putString("com.alnomex.evgenie.VisitActionToDo", "com.alnomex.evgenie.VisitActionConsulting");
        start(activity, extras, Intent.FLAG_ACTIVITY_NEW_TASK, -1);
    }


}
