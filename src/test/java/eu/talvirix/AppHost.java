package eu.talvirix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;

import eu.talvirix.activities.MainActivity;
import eu.talvirix.discovery.DlnaDiscovery;
import eu.talvirix.services.NotificationService;
import eu.talvirix.services.UPnPService;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Plays Android's part for the tests and the start command: the manifest's Application is already
 * created by Robolectric; this sets the platform's network state, starts the launcher activity and
 * runs the services that the app starts or binds.
 */
public final class AppHost {
    public static final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    private static final java.util.Set<ServiceConnection> connected = new java.util.HashSet<ServiceConnection>();

    private AppHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Sets the platform's Wi-Fi and internet state and sends the platform's broadcasts. */
    public static void setNetwork(boolean wifi, boolean internet) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = ShadowNetworkInfo.newInstance(wifi ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setActiveNetworkInfo(internet ? wifiInfo : null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiInfo);
        app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(0);
    }

    /** Starts the launcher activity and the services, as Android does. */
    public static ActivityController<MainActivity> start() {
        // The process lives on between tests: services of an earlier start end here, the bound
        // UPnP service stays bound
        for (Class<?> type : new java.util.ArrayList<Class<?>>(services.keySet())) {
            if (type != UPnPService.class) {
                services.remove(type).onDestroy();
            }
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        runServices();
        return controller;
    }

    /** Creates each service that was started or bound and hands bound ones their binder. */
    @SuppressWarnings("unchecked")
    public static void runServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                if (!services.containsKey(type)) {
                    services.put(type, Robolectric.buildService(type, intent).create().startCommand(0, 1).get());
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        java.util.List<ServiceConnection> bound = new java.util.ArrayList<ServiceConnection>(shadowOf(app()).getBoundServiceConnections());
        if (DlnaDiscovery.getUpnpService() == null) {
            // DlnaDiscovery binds once a process, maybe under an earlier test's application
            ServiceConnection dlna = dlnaConnection();
            connected.remove(dlna);
            bound.add(dlna);
        }
        for (ServiceConnection connection : bound) {
            if (!connected.add(connection)) {
                continue;
            }
            if (!services.containsKey(UPnPService.class)) {
                services.put(UPnPService.class, Robolectric.buildService(UPnPService.class).create().get());
            }
            Intent bind = new Intent(app(), UPnPService.class);
            IBinder binder = services.get(UPnPService.class).onBind(bind);
            connection.onServiceConnected(new ComponentName(app(), UPnPService.class), binder);
        }
        idle(0);
    }

    private static ServiceConnection dlnaConnection() {
        try {
            java.lang.reflect.Field field = DlnaDiscovery.class.getDeclaredField("connection");
            field.setAccessible(true);
            return (ServiceConnection) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the app's threads run for a time, running the main looper's work meanwhile. */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (millis > 0) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        } while (System.currentTimeMillis() < end);
    }

    /** The notification's title and text, as a person sees them. */
    public static String notificationText() {
        Service service = services.get(NotificationService.class);
        Notification notification = service == null ? null : shadowOf(service).getLastForegroundNotification();
        if (notification == null) {
            return null;
        }
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    }
}
