/*
 * Works out whether the Wi-Fi network in particular is connected and rebroadcasts only when that
 * differs from the last answer seen. It follows the same pattern as the internet receiver, with
 * its own state.
 */
package eu.talvirix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Follows the Wi-Fi connection. A change is passed on as eu.talvirix.BROADCAST_ACTION_WIFI_STATE_CHANGED.
 */
public class WifiStateReceiver extends BroadcastReceiver {
    /**
     * Null until the first broadcast, so the first one always passes; it is separate from
     * InternetStateReceiver's state.
     */
    private static Boolean lastState;

    public static boolean isWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) TalviRixApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Asks about Wi-Fi even when another network is the active one; a device without Wi-Fi
        // gives null, read as not connected.
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean state = isWifiConnected();
        if (lastState == null || lastState != state) {
            lastState = state;
            context.sendBroadcast(new Intent("eu.talvirix.BROADCAST_ACTION_WIFI_STATE_CHANGED"));
        }
    }
}
