/*
 * On each broadcast, asks ConnectivityManager for the active network and logs whether it is
 * connected. It keeps no state and informs no other code.
 */
package com.galvarex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * Takes the connectivity changes that GalvaRexUnityActivity registers it for.
 */
public class NetworkStateReceiver extends BroadcastReceiver
{
    private static final String TAG = "NetworkStateReceiver";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when no network is active, and that case counts as not
        // connected.
        boolean connected = info != null && info.isConnected();
        Log.d(TAG, "Network connected: " + connected);
    }
}
