/*
 * Follows the app's activities to tell when the app comes to the foreground (first activity
 * started) and goes to the background (last activity stopped), and tells its listeners.
 */
package com.alnomex.evgenie.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.alnomex.evgenie.sync.SyncController2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The counters are changed only in lifecycle callbacks, which Android delivers on the main thread.
 */
public final class SessionManager implements Application.ActivityLifecycleCallbacks {

    public interface LifecycleListener {
        void onForeground();

        void onBackground();
    }

    private static SessionManager instance;

    /**
     * A copy-on-write list lets a listener be added while a notification loop is iterating,
     * without a ConcurrentModificationException.
     */
    private final List<LifecycleListener> listeners = new CopyOnWriteArrayList<LifecycleListener>();
    private int createdActivities;
    private int startedActivities;

    /**
     * Only the first call creates the instance and registers it, so the callbacks are never
     * registered twice. getInstance returns null until init has run.
     */
    public static synchronized void init(Application application) {
        if (instance == null) {
            instance = new SessionManager();
            application.registerActivityLifecycleCallbacks(instance);
        }
    }

    public static synchronized SessionManager getInstance() {
        return instance;
    }

    public void addLifecycleListener(LifecycleListener listener) {
        listeners.add(listener);
    }

    /** True while an activity of the app exists. */
    public boolean isAppStarted() {
        // createdActivities counts activities created minus activities destroyed.
        return createdActivities > 0;
    }

    public boolean isSyncActive() {
        return SyncController2.getInstance().isSyncing();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        createdActivities++;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The increment comes after the test, so listeners hear onForeground only when the count
        // goes from 0 to 1. When a second activity starts over the first, the count goes from 1 to
        // 2 and nothing is sent.
        if (startedActivities++ == 0) {
            for (LifecycleListener listener : listeners) {
                listener.onForeground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // onBackground is sent only when the count drops to 0. When switching between two
        // activities, the new one starts before the old one stops, so the count runs 1, 2, 1 and
        // no background is reported.
        if (--startedActivities == 0) {
            for (LifecycleListener listener : listeners) {
                listener.onBackground();
            }
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        createdActivities--;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
