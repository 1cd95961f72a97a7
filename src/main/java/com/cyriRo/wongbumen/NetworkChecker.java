/*
 * Reports whether the active network is connected, through a ConnectivityManager kept in a static
 * field; init must run first, and until it does isConnected returns false.
 */
package com.cyriRo.wongbumen;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network.
 */
final class NetworkChecker {
    private static ConnectivityManager connectivity;

    static void init(Context context) {
        connectivity = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    static boolean isConnected() {
        NetworkInfo network = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
