/*
 * Base of the app's AppCompat screens: the permission checks of PermissionCheckerActivity.
 */
package com.alnomex.evgenie;

import com.alnomex.evgenie.permissions.PermissionCheckerActivity;

public abstract class EvAppCompatActivity extends PermissionCheckerActivity {
}
