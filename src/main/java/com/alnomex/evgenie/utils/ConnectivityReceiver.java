package com.alnomex.evgenie.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * This class receives broadcasts when there is a change in connectivity. This receiver will not
 * be informed about its changes until you call the {@link #register} method. You can optionally define a
 * {@link ConnectivityListener} via {@link #setListener(ConnectivityListener)} to get
 * notified if connectivity changes.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    /**
     * Private attributes
     */
    private boolean connected = false;

    /**
     * The connectivity listener
     */
    private ConnectivityListener listener;

    /**
     * The connectivity manager
     */
    private final ConnectivityManager connectivityManager;

    /**
     * Constructor
     *
     * @param context the context.
     */
    public ConnectivityReceiver(final Context context) {
        // The state is read once at construction, while listener is still null, so no callback
        // fires for this first read.
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        refreshState();
    }

    /**
     * You must call this method before the receiver will be informed about changes in connectivity.
     * It is a good idea to call this method in your onResume-Method of your Activity or Fragment.
     *
     * @param context the context
     */
    public final void register(final Context context) {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The state is read again after registering, so changes that happened while unregistered
        // are noticed.
        context.registerReceiver(this, intentFilter);
        refreshState();
    }

    /**
     * Refresh the connectivity state
     */
    private void refreshState() {
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
            // Listeners are told only when the state changes, never twice for the same state.
            if (!connected) {
                connected = true;
                if (listener != null) {
                    listener.onConnected();
                }
            }
        } else {
            if (connected) {
                connected = false;
                if (listener != null) {
                    listener.onDisconnected();
                }
            }
        }
    }

    /**
     * Called on a broadcast receipt
     *
     * @param context the context
     * @param intent the intent
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // This uses only the no-connectivity extra, so a change from one network to another leaves
        // the state as it is.
        if (connected && intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
            connected = false;
            if (listener != null) {
                listener.onDisconnected();
            }

        } else if (!connected && !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
            connected = true;
            if (listener != null) {
                listener.onConnected();
            }
        }
    }

    /**
     * Getter for connected state
     *
     * @return boolean The connected state
     */
    public final boolean isConnected() {
        return connected;
    }

    /**
     * Sets a listener.
     *
     * @param listener The connectivity listener
     */
    public final void setListener(final ConnectivityListener listener) {
        this.listener = listener;
    }

    /**
     * This interface is used to be informed on connectivity changes.
     */
    public interface ConnectivityListener {
        /**
         * Called on connectivity is established.
         */
        void onConnected();

        /**
         * Called on connectivity is lost.
         */
        void onDisconnected();
    }
}
