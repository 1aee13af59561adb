/*
 * Activity that asks Android for runtime permissions and reports the outcome to a callback: granted
 * at once when every permission is already held, else after the system dialog answers.
 */
package com.alnomex.evgenie.permissions;

import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses call checkPermissions or one of its one-permission wrappers. Each request that
 * reaches Android gets its own request code mapped to its callback, and onRequestPermissionsResult
 * routes the system's answer back to that callback.
 */
public abstract class PermissionCheckerActivity extends AppCompatActivity {

    /**
     * Only onPermissionGranted is abstract. The other four methods have empty defaults, so a
     * callback overrides just the outcomes it needs.
     */
    public interface PermissionCallback {
        void onPermissionGranted();

        default void onPermissionDenied() {
        }

        /** Denied with "don't ask again": Android shows no dialog any more. */
        default void onPermissionPermanentlyDenied() {
        }

        /**
         * Called before the request when Android says at least one missing permission should be
         * explained; the request still goes ahead right after.
         */
        default void onRationaleShown() {
        }

        /** Called just before Android is asked for the missing permissions. */
        default void onBeforeRequest() {
        }
    }

    private final SparseArray<PermissionCallback> pendingCallbacks = new SparseArray<PermissionCallback>();
    /**
     * Codes start at 100 and grow by one for each request sent to Android, so requests that
     * overlap in one activity instance never share a code.
     */
    private int nextRequestCode = 100;

    public void requestPermission(String permission, PermissionCallback callback) {
        checkPermissions(new String[]{permission}, callback);
    }

    /**
     * Same as requestPermission: both wrap the permission in a one-element array.
     */
    public void checkPermission(String permission, PermissionCallback callback) {
        checkPermissions(new String[]{permission}, callback);
    }

    public void checkPermissions(String[] permissions, PermissionCallback callback) {
        List<String> missing = new ArrayList<String>();
        boolean rationale = false;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
                // True if any missing permission is one Android wants explained.
                rationale |= ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
            }
        }
        // Everything is already held, so the callback hears granted at once, with no dialog and no
        // request code used.
        if (missing.isEmpty()) {
            callback.onPermissionGranted();
            return;
        }
        if (rationale) {
            callback.onRationaleShown();
        }
        int requestCode = nextRequestCode++;
        pendingCallbacks.put(requestCode, callback);
        callback.onBeforeRequest();
        ActivityCompat.requestPermissions(this, missing.toArray(new String[missing.size()]), requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Codes this activity did not hand out are ignored. A known code is removed before
        // dispatch, so its callback runs once.
        PermissionCallback callback = pendingCallbacks.get(requestCode);
        if (callback == null) {
            return;
        }
        pendingCallbacks.remove(requestCode);
        boolean permanentlyDenied = false;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                // A denied permission that Android would still explain ends the loop with a plain
                // denial. A denial without a rationale counts as "don't ask again". Example:
                // results [GRANTED, DENIED], where the denied one has no rationale, lead to
                // onPermissionPermanentlyDenied.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                    callback.onPermissionDenied();
                    return;
                }
                permanentlyDenied = true;
            }
        }
        if (permanentlyDenied) {
            callback.onPermissionPermanentlyDenied();
        } else if (grantResults.length > 0) {
            callback.onPermissionGranted();
        } else {
            callback.onPermissionDenied();
        }
    }
}
