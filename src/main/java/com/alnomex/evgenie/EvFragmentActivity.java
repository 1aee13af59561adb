/*
 * Base of the app's plain fragment screens.
 */
package com.alnomex.evgenie;

import android.support.v4.app.FragmentActivity;

public abstract class EvFragmentActivity extends FragmentActivity {
}
