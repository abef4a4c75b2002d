package com.solnevex.mebo_solnevex.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

public class ConnectivityChangeReceiver extends BroadcastReceiver {
    /**
     * Binds the process to the first Wi-Fi network found.
     */
    protected void bindToWifiNetwork(final Context context) {

        // bindProcessToNetwork needs API 23. On older versions this method has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            final Network[] networks = cm.getAllNetworks();

            // Only the first Wi-Fi network is bound. If none is found, the binding is left
            // unchanged. A network that has just gone has no info and is passed over.
            for (Network n : networks) {
                NetworkInfo nInfo = cm.getNetworkInfo(n);
                if (nInfo != null && nInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    cm.bindProcessToNetwork(n);
                    return;
                }
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Any broadcast with a non-null action triggers a rebind.
        if (intent.getAction() != null) {
            Log.e("TAG", "in BroadcastReceiver");
            bindToWifiNetwork(context);
        }
    }

}
