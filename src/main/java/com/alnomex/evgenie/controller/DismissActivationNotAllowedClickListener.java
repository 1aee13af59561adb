/*
 * Dialog button handler that only closes its dialog, whatever button id it receives.
 */
package com.alnomex.evgenie.controller;

import android.content.DialogInterface;

final class DismissActivationNotAllowedClickListener implements DialogInterface.OnClickListener
{
    final EventNativeController controller;
    
    DismissActivationNotAllowedClickListener(EventNativeController controller)
    {
        this.controller = controller;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int id)
    {
        dialog.dismiss();
    }
}
