package com.alnomex.evgenie.action;

import android.app.Activity;

/**
 * Action without work of its own: once unlocked, it only reports success to the callback.
 *
 */
public final class ContinueAction extends ProtectedAction {

    public ContinueAction(Activity activity, AuthenticatorCallback callback) {
        super(activity, callback);
    }

    /**
     * Always succeeds, so the callback gets onSuccess as soon as the lock check passes.
     */
    @Override
    protected final boolean performAction() {
        return true;
    }

}
