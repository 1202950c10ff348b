/*
 * Base for each discovery protocol: (re)start requests are queued on a per-protocol single-thread
 * executor, so the stop, cache clearing and start of one request finish before the next begins.
 * Each run first tears down the previous discovery and removes its sinks. It starts again only
 * when the protocol's preference, Wi-Fi and internet all allow it, holding a Wi-Fi multicast lock
 * while discovery runs.
 */
package eu.talvirix.discovery;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import eu.talvirix.TalviRixApplication;
import eu.talvirix.InternetStateReceiver;
import eu.talvirix.WifiStateReceiver;
import eu.talvirix.sink.Sink;
import eu.talvirix.sink.SinkRegistry;
import eu.talvirix.util.TalviRixUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

abstract class DiscoveryProtocol {
	protected WifiManager.MulticastLock multicastLock = ((WifiManager) TalviRixApplication.getAppContext().getSystemService(Context.WIFI_SERVICE)).createMulticastLock(this.getProtocolName());
	private ExecutorService executor;
	
	public DiscoveryProtocol() {
		// Without reference counting, one release frees the lock however many times acquire was
		// called, which releaseAndStop relies on.
		multicastLock.setReferenceCounted(false);
		executor = Executors.newSingleThreadExecutor();
	}

	void start(final boolean force) {
		executor.submit(new Runnable() {
			@Override
			public void run() {
				DiscoveryProtocol.this.releaseAndStop();
				
				// The preference key is "enable" plus the protocol name, e.g. "enableairplay", and
				// defaults to true; caches are cleared on a forced run or when the protocol is
				// switched off.
				if (force || !TalviRixApplication.getPreferences().getBoolean("enable" + DiscoveryProtocol.this.getProtocolName(), true)) {
					DiscoveryProtocol.this.clearCaches();
				}
				
				if (TalviRixApplication.getPreferences().getBoolean("enable" + DiscoveryProtocol.this.getProtocolName(), true) && WifiStateReceiver.isWifiConnected() && InternetStateReceiver.isInternetAvailable()) {
					DiscoveryProtocol.this.multicastLock.acquire();
					try {
						DiscoveryProtocol.this.startDiscovery();
					} catch (Throwable t) {
						TalviRixUtils.log(Log.ERROR, "Failed to start " + DiscoveryProtocol.this.getProtocolName() + "-discovery due to exception!", t);
						TalviRixUtils.reportException(t);
					}
				}
			}
		});
	}
	
	private void releaseAndStop() {
		if (multicastLock != null && multicastLock.isHeld()) {
			multicastLock.release();
		}
		SinkRegistry.removeAllOfType(this.getEntryClass());
		try {
			this.stopDiscovery();
		} catch (Throwable t) {
			TalviRixUtils.log(Log.ERROR, "Failed to stop " + this.getProtocolName() + "-discovery due to exception!", t);
		}
	}
	
	void clearCaches() {
		TalviRixUtils.log(Log.DEBUG, "Clearing caches for " + this.getProtocolName() + "!");
	}
	
	abstract String getProtocolName();
	
	abstract void startDiscovery();
	
	abstract void stopDiscovery();
	
	abstract Class<? extends Sink> getEntryClass();
}
