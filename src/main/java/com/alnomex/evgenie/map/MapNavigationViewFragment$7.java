/*
 * Turns Wi-Fi on from the prompt through WifiManager and hides the prompt. When that throws, the
 * error is logged and a long toast shows toast_no_route.
 */
package com.alnomex.evgenie.map;

import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.Toast;

import com.alnomex.evgenie.app.R;

final class MapNavigationViewFragment$7
    implements View.OnClickListener
{

    final MapNavigationViewFragment fragment;
    final View val$wifiPrompt;

    MapNavigationViewFragment$7(MapNavigationViewFragment mapnavigationviewfragment, View view)
    {
        fragment = mapnavigationviewfragment;
        val$wifiPrompt = view;
    }

    @Override
    public final void onClick(View view)
    {
        try
        {
            ((WifiManager)fragment.j().getSystemService("wifi")).setWifiEnabled(true);
            val$wifiPrompt.setVisibility(View.GONE);
            return;
        }
        catch (Exception exception)
        {
            fragment.log.error(exception.getMessage(), exception);
        }
        // Reached only on failure, since success returns early; 1 is Toast.LENGTH_LONG.
        Toast.makeText(fragment.j(), fragment.k().getString(R.string.toast_no_route), 1).show();
    }
}
