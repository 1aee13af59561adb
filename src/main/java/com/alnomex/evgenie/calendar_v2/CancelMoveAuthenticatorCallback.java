/*
 * Ends the pending move of the day fragment whatever the protected-action check reports: success,
 * cancel and failure each call cancelMove, so the outcome only decides whether the protected
 * action ran.
 */
package com.alnomex.evgenie.calendar_v2;

import com.alnomex.evgenie.action.ProtectedAction;

final class CancelMoveAuthenticatorCallback implements ProtectedAction.AuthenticatorCallback {
    final NativeCalendarDayFragment fragment;

    CancelMoveAuthenticatorCallback(NativeCalendarDayFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onSuccess() {
        fragment.cancelMove();
    }

    @Override
    public final void onCancel() {
        fragment.cancelMove();
    }

    @Override
    public final void onFailure() {
        fragment.cancelMove();
    }
}
