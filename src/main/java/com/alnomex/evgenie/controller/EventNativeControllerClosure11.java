package com.alnomex.evgenie.controller;

import android.content.DialogInterface;

final class EventNativeControllerClosure11 implements DialogInterface.OnClickListener
{
    final EventNativeController controller;
    
    EventNativeControllerClosure11(EventNativeController controller)
    {
        this.controller = controller;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int id)
    {
        dialog.dismiss();
    }
}
