/*
 * Reports whether the device has a connected network, through the context VelbetorApplication
 * stores in onCreate; called before that runs, the null context throws.
 */
package com.velbetor.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * Whether the device has a connected network.
     */
    static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) VelbetorApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
