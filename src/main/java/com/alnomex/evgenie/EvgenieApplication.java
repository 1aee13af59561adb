/*
 * Process-wide application object that sets up crash reporting and tracks foreground and
 * background through SessionManager. It also holds the handed mode read from preferences, a timed
 * confidentiality lock, and URIs whose shared permissions are revoked later. Static accessors give
 * the instance and application context to code without a Context, so both are null until onCreate
 * sets them. Each preference change is handled on its own new thread, and the terminate and
 * low-memory callbacks release the recorder, timers, caches and granted URI permissions.
 */
package com.alnomex.evgenie;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.backend.GatewayBroadcastReceiver;
import com.alnomex.evgenie.contribution.media.ThumbnailCache;
import com.alnomex.evgenie.contribution.share.MediaShareHelper;
import com.alnomex.evgenie.couchbase.DatabaseManager;
import com.alnomex.evgenie.sync.SyncController2;
import com.alnomex.evgenie.sync.SyncListener;
import com.alnomex.evgenie.utils.AppUtils;
import com.alnomex.evgenie.utils.SessionManager;
import com.alnomex.evgenie.utils.avatar.AvatarCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ACRA reports crashes in dialog mode, and every dialog and notification text comes from string
 * resources.
 */
@ReportsCrashes(
        mailTo = "crash.report@app.example",
        mode = ReportingInteractionMode.DIALOG,
        resDialogCommentPrompt = R.string.crash_dialog_comment_prompt,
        resDialogIcon = android.R.drawable.ic_dialog_info,
        resDialogOkToast = R.string.crash_dialog_ok_toast,
        resDialogText = R.string.crash_dialog_text,
        resDialogTitle = R.string.crash_dialog_title,
        resNotifIcon = android.R.drawable.stat_notify_error,
        resNotifText = R.string.crash_notif_text,
        resNotifTickerText = R.string.crash_notif_ticker_text,
        resNotifTitle = R.string.crash_notif_title)
public class EvgenieApplication extends Application
		implements SharedPreferences.OnSharedPreferenceChangeListener {
    static final Logger logger = LoggerFactory
            .getLogger(EvgenieApplication.class);

    private static EvgenieApplication instance;

    /**
     * Static and shared by addPendingUri and flushPendingUris; URIs stay here until a flush
     * revokes their permissions.
     */
    private static List<Uri> pendingUris = new ArrayList<Uri>();

    /**
     * Holds 1, 2 or 3 once applyHandedMode accepts a value, and stays 0 until then.
     */
    private int handedMode;

    /**
     * True means no confidentiality lock is active. startLockTimer clears it, and its timer task
     * or unlock() sets it back.
     */
    private boolean unlocked = true;
    private Timer lockTimer = null;

    /**
     * Non-null only while a compaction is scheduled after the app went to background. The
     * foreground callback cancels it, and the task clears it after running.
     */
    Timer idleTimer = null;

    public static void addPendingUri(Uri uri) {
        pendingUris.add(uri);
    }

    public void onCreate() {
        logger.debug("onCreate()");
        super.onCreate();

        EvgenieApplication.instance = this;


        try {
            SessionManager.init(this);

            SessionManager.getInstance().addLifecycleListener(new SessionManager.LifecycleListener() {
                public final void onForeground() {
                    try {

                        AppUtils.updateCaptureHead();

                        // Coming back to the foreground cancels a compaction that was scheduled on
                        // going to background, so it does not start while the app is in use.
                        if (idleTimer != null) {
                            idleTimer.cancel();
                            idleTimer = null;
                        }
                    } catch (Exception ex) {
                        logger.error(ex.getMessage(), ex);
                    }
                }

                public final void onBackground() {
                    try {
                        // Hide the capture button if not recording
                        if (!AppUtils.isChatHeadVisible()) {
                            AppUtils.stopCaptureHead();
                        }
                    } catch (Exception ex) {
                        logger.error(ex.getMessage(), ex);
                    }

                    try {
                        // Check compaction needs
                        DatabaseManager.getInstance();
                        if (DatabaseManager.isCompactNeeded()) {
                            // Only one compaction is scheduled at a time; further background
                            // transitions while one is pending add nothing.
                            if (idleTimer == null) {
                                idleTimer = new Timer();

                                TimerTask idleTask = new TimerTask() {
                                    public final void run() {
                                        DatabaseManager.getInstance()
                                                .compactIfNeeded();

                                        // Cleared after compacting so a later background
                                        // transition can schedule another.
                                        idleTimer = null;
                                    }
                                };

                                // 120 * 1000 ms gives a delay of two minutes after going to
                                // background.
                                idleTimer.schedule(idleTask, 120 * 1000);
                            }
                        }
                    } catch (Exception ex) {
                        logger.error(ex.getMessage(), ex);
                    }
                }
            });
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }

        // The following line triggers the initialization of ACRA
        ACRA.init(this);

        // Assigned only here, after ACRA init, so getAppContext returns null to anything that
        // calls it earlier in this method.
        appContext = getApplicationContext();

        GatewayBroadcastReceiver.refreshStates();

        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(appContext);
        String string = preferences.getString(
                getResources().getString(R.string.key_pref_right_left_handed_mode), "1");
        applyHandedMode(string);

        DatabaseManager.getInstance().getDatabase().getExistingDocument("1");

        try {
            PreferenceManager.getDefaultSharedPreferences(this)
                    .registerOnSharedPreferenceChangeListener(this);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    public static EvgenieApplication getInstance() {
        return instance;
    }

    public final int getHandedMode() {
        return handedMode;
    }

    /**
     * Parses the stored string, and input that cannot be parsed falls back to 1. Only 1 to 3 are
     * stored; any other number leaves handedMode unchanged. Examples: "2" sets 2, "x" sets 1, and
     * "7" keeps the previous value, which is 0 on the first call.
     */
    private void applyHandedMode(String modeInString) {
        int mode;
        try {
            mode = Integer.valueOf(modeInString);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            mode = 1;
        }

        switch (mode) {
            case 1:
                handedMode = 1;
                break;
            case 2:
                handedMode = 2;
                break;
            case 3:
                handedMode = 3;
                break;
            default:
                break;
        }
    }

    @Override
    public void onTerminate() {
        // All steps share one try, so an exception skips the steps after it, but super.onTerminate
        // always runs from finally.
        try {
            logger.debug("onTerminate()");
            DatabaseManager.getInstance().compactIfNeeded();

            MeetingRecorder.stopRecording();

            if (lockTimer != null)
                lockTimer.cancel();

            flushPendingUris();

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        } finally {
            super.onTerminate();
        }

    }

    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences preferences,
                                          final String key) {
        try {
            // A new thread is started for every change, so the sync calls and the capture head
            // restart run off the thread that reported the change. The surrounding try covers only
            // creating and starting the thread, not the work inside run.
            Thread thread = new Thread(new Runnable() {
                public final void run() {
                    if (key != null) {
                        if (key.equals(getResources().getString(
                                R.string.key_pref_allowed_power_for_sync))) {
                            // SyncController2 may not have an instance yet, and then nothing is
                            // notified.
                            SyncListener instance = SyncController2.getInstance();
                            if (instance != null)
                                instance.onSyncStateChanged();
                        } else if (key
                                .equals(getResources()
                                        .getString(
                                                R.string.key_pref_allowed_connectivity_for_sync))) {
                            SyncListener instance = SyncController2.getInstance();
                            if (instance != null)
                                instance.startSync();
                        } else if (key.equals(getResources().getString(
                                R.string.key_pref_right_left_handed_mode))) {
                            // Re-reads the value with default "1", applies it with the same
                            // parsing rules as at startup, then starts the capture head again.
                            String handedMode = preferences.getString(key, "1");
                            applyHandedMode(handedMode);

                            AppUtils.startCaptureHead();
                        }
                    }
                }
            });
            thread.start();
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }

    }

    /*
     * Confidentiality lock management
     */

    public final boolean isUnlocked() {
        return unlocked;
    }

    /**
     * Locks at once and schedules the unlock after the preference delay in minutes. The delay is 5
     * by default, when reading fails, or when the value is negative. Example: 3 gives 60000 * 3 =
     * 180000 ms, and 0 unlocks almost at once.
     */
    public final void startLockTimer() {
        try {
            unlocked = false;
            TimerTask task = new TimerTask() {
                public final void run() {
                    unlocked = true;
                }
            };

            int delayMinutes = 5;
            try {
                SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(EvgenieApplication.this);
                // Stored as a string (ProtectedAction's delay dialog writes it with putString)
                delayMinutes = Integer.parseInt(prefs
                        .getString(getResources().getString(
                                R.string.key_pref_confidentiality_lock_delay), "5"));
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }

            if (delayMinutes < 0)
                delayMinutes = 5;

            if (lockTimer != null)
                lockTimer.cancel();
            lockTimer = new Timer();
            // The 60000L literal makes the product a long, so large minute values do not overflow
            // int arithmetic.
            lockTimer.schedule(task, 60000L * delayMinutes);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * Ends the lock at once. A scheduled lock task still runs later, but it only sets the same
     * value.
     */
    public final void unlock() {
        unlocked = true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        logger.error("WARN : onLowMemory");

		/*
		 * Clearing the caches
		 */
        ThumbnailCache.getInstance().clear();
        AvatarCache.getInstance().clear();

        System.gc();
    }

    private static String versionName = "0.9.0.7";
    private static int versionCode = 49;

    public static String getVersionName() {
        return versionName;
    }

    public static int getVersionCode() {
        return versionCode;
    }

    /**
     * Synchronized on the class. It revokes the permission of every URI added so far and then
     * empties the list, so a later flush does not revoke them again; an empty list does nothing.
     */
    public static synchronized void flushPendingUris() {
        for (Uri uri : pendingUris) {
            MediaShareHelper.revokePermission(uri);
        }
        pendingUris.clear();
    }

}
