/*
 * Checks connectivity without needing a Context from the caller.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Dj;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkChecker {
    /**
     * Asks Android's connectivity service, through the running application, whether a network is
     * connected.
     */
    static boolean isAvailable() {
        try {
            // currentApplication is a hidden platform method, reached only by reflection.
            final Context context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo info = manager.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            // Any failure here, including a null application or manager, reads as no network.
            return false;
        }
    }
}
