package com.alnomex.evgenie.navigation;

import android.app.Activity;

import com.alnomex.evgenie.animation.ActivityTransitions;

/**
 * Called after a screen was opened from the navigation drawer: plays the forward transition
 * (the opened screens slide back out to the left when they finish).
 */
public class NavigationHelper {

    public static void onNavigated(Activity activity) {
        ActivityTransitions.slideInFromRight(activity);
    }
}
