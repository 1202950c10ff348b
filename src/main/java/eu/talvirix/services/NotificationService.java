/*
 * Keeps the app running as a foreground service whose notification and power locks follow sink,
 * Wi-Fi and internet state, and ends the process when the notification's close action fires.
 * onCreate builds the locks, registers two receivers and shows the first notification. After that,
 * each of four app state broadcasts reruns updateLocks and then showNotification on a dedicated
 * handler thread. The close broadcast unregisters both receivers, clears the sink registry, stops
 * the other two services and this one, then kills the process.
 */
package eu.talvirix.services;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import eu.talvirix.TalviRixApplication;
import eu.talvirix.InternetStateReceiver;
import eu.talvirix.WifiStateReceiver;
import eu.talvirix.activities.DummyActivity;
import eu.talvirix.activities.MainActivity;
import eu.talvirix.sink.Sink;
import eu.talvirix.sink.SinkRegistry;
import eu.talvirix.trial.R;
import eu.talvirix.util.TalviRixUtils;
import eu.talvirix.util.codec.ogg.OggDecodingInputStream;

public class NotificationService extends Service {
    private NotificationManager notificationManager;
    /**
     * All three locks are set non-reference-counted in onCreate, so a single release undoes any
     * number of acquires and isHeld acts as a plain on/off flag.
     */
    private WifiManager.WifiLock highPerfWifiLock;
    private WifiManager.WifiLock generalWifiLock;
    private PowerManager.WakeLock generalWakeLock;

    /**
     * Runs on the HandlerThread started in onCreate, not the main thread; locks are updated before
     * the notification is redrawn.
     */
    private BroadcastReceiver stateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateLocks();
            showNotification();
        }
    };

    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            TalviRixUtils.log(Log.INFO, "Shutdown TalviRix due to user-interaction!");
            // Teardown runs on its own thread so the sleep below does not block this receiver,
            // which is registered without a handler and so runs on the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // unregisterReceiver throws IllegalArgumentException for a receiver that is
                    // not registered, for example on a second close broadcast; it is ignored so
                    // teardown goes on.
                    try {
                        unregisterReceiver(stateChangeReceiver);
                        unregisterReceiver(closeReceiver);
                    } catch (IllegalArgumentException ignored) {
                    }
                    SinkRegistry.removeAll(true);
                    // Called after removeAll so it rechecks the registry; with no sinks and none
                    // connected, it releases all three locks.
                    updateLocks();
                    stopService(new Intent(TalviRixApplication.getAppContext(), DnsSdService.class));
                    stopService(new Intent(TalviRixApplication.getAppContext(), UPnPService.class));
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ignored) {
                    }
                    stopForeground(true);
                    stopSelf();
                    Process.killProcess(Process.myPid());
                }
            }).start();
        }
    };

    /**
     * Later checks overwrite earlier title and text, so the order of precedence is no Wi-Fi, then
     * no internet, then connected, then sinks present, then the no-sinks default. For example, a
     * connected sink while Wi-Fi is down shows the no-Wi-Fi text.
     */
    private void showNotification() {
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), 0);
        PendingIntent closeIntent = PendingIntent.getBroadcast(TalviRixApplication.getAppContext(), 0,
                new Intent("eu.talvirix.BROADCAST_ACTION_CLOSE_APP"), 0);

        // Channel id "default" must match the channel that createChannel registers on Android O
        // and later.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "default")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setSmallIcon(R.drawable.ic_notification_small)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                .setContentTitle(getText(R.string.notification_title_no_sinks))
                .setContentText(getText(R.string.notification_text_no_sinks))
                .setContentIntent(contentIntent)
                .addAction(new NotificationCompat.Action.Builder(R.drawable.ic_stop_white_24dp, getText(R.string.action_close), closeIntent)
                        .build());
        if (!SinkRegistry.getSinks().isEmpty()) {
            builder.setContentTitle(getText(R.string.notification_title_with_sinks));
            builder.setContentText(getText(R.string.notification_text_with_sinks));
        }
        if (SinkRegistry.isAnyInState(Sink.State.CONNECTED)) {
            builder.setContentTitle(getText(R.string.notification_title_connected));
            builder.setContentText(getText(R.string.notification_text_connected));
        }
        if (!InternetStateReceiver.isInternetAvailable()) {
            builder.setContentTitle(getText(R.string.notification_title_no_internet));
            builder.setContentText(getText(R.string.notification_text_no_internet));
        }
        if (!WifiStateReceiver.isWifiConnected()) {
            builder.setContentTitle(getText(R.string.notification_title_no_wifi));
            builder.setContentText(getText(R.string.notification_text_no_wifi));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            builder.setCategory(NotificationCompat.CATEGORY_TRANSPORT);
        }
        // The fixed id 10000 makes each call replace the same notification rather than add a new
        // one, while the service stays in the foreground.
        startForeground(10000, builder.build());
    }

    /**
     * Holds the general Wi-Fi lock and the CPU wake lock as a pair while any sink is registered,
     * and the high-performance Wi-Fi lock while any sink is CONNECTED. The pair is tested only
     * through the Wi-Fi lock's isHeld. The wake lock is taken without a timeout, hence the lint
     * suppression.
     */
    @SuppressLint("WakelockTimeout")
    private void updateLocks() {
        if (!SinkRegistry.getSinks().isEmpty()) {
            if (!generalWifiLock.isHeld()) {
                TalviRixUtils.log(Log.DEBUG, "Acquiring general wake locks!");
                generalWifiLock.acquire();
                generalWakeLock.acquire();
            }
        } else {
            if (generalWifiLock.isHeld()) {
                TalviRixUtils.log(Log.DEBUG, "Releasing general wake locks!");
                generalWifiLock.release();
                generalWakeLock.release();
            }
        }
        if (SinkRegistry.isAnyInState(Sink.State.CONNECTED)) {
            if (!highPerfWifiLock.isHeld()) {
                TalviRixUtils.log(Log.DEBUG, "Acquiring high performance WIFI lock!");
                highPerfWifiLock.acquire();
            }
        } else {
            if (highPerfWifiLock.isHeld()) {
                TalviRixUtils.log(Log.DEBUG, "Releasing high performance WIFI lock!");
                highPerfWifiLock.release();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Reading the field triggers the decoder's class initialization
        String preload = OggDecodingInputStream.preloadClassName;

        // The locks are created before the receivers are registered, because a state broadcast
        // calls updateLocks, which dereferences these fields.
        WifiManager wifi = (WifiManager) TalviRixApplication.getAppContext().getSystemService(Context.WIFI_SERVICE);
        highPerfWifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                "TalviRixHighPerfWifiWakeLock");
        highPerfWifiLock.setReferenceCounted(false);
        generalWifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL,
                "TalviRixGeneralWifiWakeLock");
        generalWifiLock.setReferenceCounted(false);

        PowerManager power = (PowerManager) TalviRixApplication.getAppContext().getSystemService(Context.POWER_SERVICE);
        generalWakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "TalviRixGeneralPowerWakeLock");
        generalWakeLock.setReferenceCounted(false);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("eu.talvirix.BROADCAST_ACTION_WIFI_STATE_CHANGED");
        intentFilter.addAction("eu.talvirix.BROADCAST_ACTION_INTERNET_STATE_CHANGED");
        intentFilter.addAction("eu.talvirix.BROADCAST_ACTION_UPDATED_SINKS");
        intentFilter.addAction("eu.talvirix.BROADCAST_ACTION_STATE_CHANGED");
        // stateChangeReceiver callbacks are delivered on this thread's looper, off the main
        // thread.
        HandlerThread ht = new HandlerThread("NotificationBroadcastReceiverHandlerThread");
        ht.start();
        registerReceiver(stateChangeReceiver, intentFilter, null, new Handler(ht.getLooper()));
        registerReceiver(closeReceiver, new IntentFilter("eu.talvirix.BROADCAST_ACTION_CLOSE_APP"));

        // Must be assigned before createChannel, which uses it.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        createChannel();

        showNotification();
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "default",
                    getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            // One 0 ms delay and no on-segments, so the channel does not vibrate.
            notificationChannel.setVibrationPattern(new long[]{0L});
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onDestroy() {
        TalviRixUtils.log(Log.INFO, "Stopping NotificationService..");
        super.onDestroy();
        TalviRixUtils.log(Log.INFO, "Stopped NotificationService!");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the redelivered
        // intent may be null, which this method ignores.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // When the app's task is removed from recents, this starts DummyActivity on API 16 and
        // later; FLAG_ACTIVITY_NEW_TASK is required because a Service has no task of its own to
        // start an activity into.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Intent intent = new Intent(this, DummyActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

    }
}
