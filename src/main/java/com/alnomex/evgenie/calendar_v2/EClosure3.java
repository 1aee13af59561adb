package com.alnomex.evgenie.calendar_v2;

import com.alnomex.evgenie.action.ProtectedAction;

final class EClosure3 implements ProtectedAction.AuthenticatorCallback {
    final NativeCalendarDayFragment fragment;

    EClosure3(NativeCalendarDayFragment fragment) {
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
