/*
 * Applies paired slide animations to an activity's next transition; call each right after
 * startActivity or finish so the override takes effect.
 */
package com.alnomex.evgenie.animation;

import android.app.Activity;

import com.alnomex.evgenie.app.R;

public final class ActivityTransitions {

    public static void slideInFromRight(Activity activity) {
        activity.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
    }

    public static void slideInFromLeft(Activity activity) {
        activity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }

}
