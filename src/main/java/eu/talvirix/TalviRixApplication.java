/*
 * Stores the application context for static lookups and sends java.util.logging output through one
 * handler. It then registers the Wi-Fi and connectivity receivers, starts the notification and
 * DNS-SD services, registers the discovery receivers and, outside trial builds, asks for the
 * licence status. ACRA is set up in attachBaseContext, which the platform calls before onCreate.
 */
package eu.talvirix;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import eu.talvirix.discovery.DiscoveryReceiver;
import eu.talvirix.services.DnsSdService;
import eu.talvirix.services.NotificationService;
import eu.talvirix.util.TalviRixLogHandler;
import eu.talvirix.util.TalviRixUtils;

import java.util.logging.Handler;
import java.util.logging.Logger;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * Starts the app's services and receivers. ACRA keeps its reports on the device: no sender is
 * configured.
 */
@ReportsCrashes()
public class TalviRixApplication extends Application {
    public static boolean debug = false;

    /**
     * Set in onCreate; getAppContext returns null and getPreferences cannot work before then.
     */
    private static Context context;

    public static Context getAppContext() {
        return context;
    }

    public static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        ACRA.init(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before the receivers and services below are started, since their checks read
        // getAppContext.
        context = getApplicationContext();

        // java.util.logging (jUPnP, JmDNS) goes to the Android log
        Logger root = Logger.getLogger("");
        // Removing the existing root handlers leaves TalviRixLogHandler as the only one, so each
        // record is written once.
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        root.addHandler(new TalviRixLogHandler());

        // Registered at runtime on the application context; each receiver decides itself whether
        // an event changes its state and is worth rebroadcasting.
        registerReceiver(new WifiStateReceiver(), new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        registerReceiver(new InternetStateReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        startService(new Intent(this, NotificationService.class));
        startService(new Intent(this, DnsSdService.class));
        DiscoveryReceiver.registerReceivers();

        // Only the full version asks for its licence status
        if (!TalviRixUtils.isTrial()) {
            // This is the action LicenseReceiver handles: it stores the result and answers with
            // the updated-status broadcast.
            sendBroadcast(new Intent("eu.talvirix.BROADCAST_ACTION_UPDATE_LICENSE_STATUS"));
        }
    }
}
