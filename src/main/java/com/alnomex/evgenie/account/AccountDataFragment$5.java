/*
 * Click listener for the triangle option in a shape dialog. It sets the triangle shape on the
 * activity's account, updates and redraws the fragment's shape view, notifies the activity, calls
 * access$2800 with true, and finally dismisses the dialog.
 */
package com.alnomex.evgenie.account;

import android.view.View;

import com.rey.material.app.Dialog;
import com.alnomex.evgenie.model.EnumEvgenieShape;

final class AccountDataFragment$5 implements View.OnClickListener
{
    final AccountDataFragment fragment;
    final Dialog dialog;

    AccountDataFragment$5( final AccountDataFragment fragment,
                          final Dialog dialog )
    {
        this.fragment = fragment;
        this.dialog = dialog;

    }

    @Override
    public final void onClick( final View v )
    {
        this.fragment.activity.getAccount()
                .setShape( EnumEvgenieShape.TRIANGLE );

        // The account and the view each hold the shape, so both must be set or the preview shows
        // the old shape.
        this.fragment.shapeView.setShape( EnumEvgenieShape.TRIANGLE );
        this.fragment.shapeView.invalidate();
        this.fragment.activity.onAccountChanged();
        AccountDataFragment.access$2800( this.fragment, true );

        this.dialog.dismiss();
    }
}
