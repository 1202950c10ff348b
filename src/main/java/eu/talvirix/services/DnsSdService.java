/*
 * Runs an embedded DNS-SD daemon for as long as this Android service lives, using a one-permit
 * semaphore as the "daemon running" flag. onCreate takes the permit and starts the daemon with
 * this service as its listener. The daemon's onEnd or onError callback clears the static listener
 * and gives the permit back. onDestroy keeps asking the daemon to exit until that permit is free
 * again.
 */
package eu.talvirix.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.apple.dnssd.DNSSDEmbedded;

import eu.talvirix.util.TalviRixUtils;

import java.util.concurrent.Semaphore;

public class DnsSdService extends Service implements DNSSDEmbedded.Listener {
    /**
     * A free permit means no daemon owns it; a successful tryAcquire holds it until onEnd or
     * onError releases it.
     */
    private final Semaphore initLock = new Semaphore(1);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startDnssd();
    }

    @Override
    public void onDestroy() {
        TalviRixUtils.log(Log.INFO, "Stopping DnsSdService..");
        super.onDestroy();
        stopDnssd();
        TalviRixUtils.log(Log.INFO, "Stopped DnsSdService!");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    private void startDnssd() {
        try {
            // A start while the permit is held only logs, so init is not entered a second time.
            if (initLock.tryAcquire()) {
                DNSSDEmbedded.init(this);
            } else {
                TalviRixUtils.log(Log.DEBUG,"Cannot aquire semaphore!");
            }
        } catch (Throwable t) {
            // Free the semaphore again if init fails
            initLock.release();
            throw t;
        }
    }

    private void stopDnssd() {
        while (true) {
            try {
                // Success means the daemon has released the permit or was never started; the
                // permit is returned below so a later start can take it again.
                if (initLock.tryAcquire())
                    break;
                DNSSDEmbedded.exit();
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
                // An interrupt ends the wait without returning the permit.
                return;
            }
        }
        initLock.release();
    }

    @Override
    public void onStart() {
        try {
            TalviRixUtils.log(Log.DEBUG,"Started DNSSD!");
        } catch (Throwable t) {
            TalviRixUtils.log(Log.ERROR, "Failed to browse for mdns-devices due to exception!",t);
        }
    }

    @Override
    public void onEnd() {
        TalviRixUtils.log(Log.DEBUG,"Stopped DNSSD!");
        //noinspection AssignmentToStaticFieldFromInstanceMethod
        DNSSDEmbedded.listener = null;
        initLock.release();
    }

    @Override
    public void onError() {
        TalviRixUtils.log(Log.DEBUG,"Error with DNSSD!");
        //noinspection AssignmentToStaticFieldFromInstanceMethod
        DNSSDEmbedded.listener = null;
        initLock.release();
    }
}
