/*
 * Reports whether there is an active network that is connected; a missing ConnectivityManager or
 * no active network counts as offline.
 */
package com.galronor.how_you_like_that_offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtils {

    private NetworkUtils() {}

    @SuppressWarnings("deprecation")
    static boolean isOnline(Context context) {
        ConnectivityManager manager =
          (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }
}
