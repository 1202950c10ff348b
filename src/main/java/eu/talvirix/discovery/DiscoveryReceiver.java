/*
 * Listens for the app's Wi-Fi, internet and restart-discovery broadcasts and restarts every
 * discovery protocol on each one. Both protocols are created once, when this class loads.
 */
package eu.talvirix.discovery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import eu.talvirix.TalviRixApplication;
import eu.talvirix.InternetStateReceiver;
import eu.talvirix.WifiStateReceiver;

import java.util.HashMap;
import java.util.Map;

public class DiscoveryReceiver extends BroadcastReceiver {
	private static final Map<String, DiscoveryProtocol> protocols = new HashMap<String, DiscoveryProtocol>() {
		{
			put("airplay", new AirPlayDiscovery());
			put("dlna", new DlnaDiscovery());
		}
	};
	
	public static void registerReceivers() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("eu.talvirix.BROADCAST_ACTION_WIFI_STATE_CHANGED");
		filter.addAction("eu.talvirix.BROADCAST_ACTION_INTERNET_STATE_CHANGED");
		filter.addAction("eu.talvirix.BROADCAST_ACTION_RESTART_DISCOVERY");
		// A new receiver is registered on each call, so calling this twice delivers every
		// broadcast twice.
		TalviRixApplication.getAppContext().registerReceiver(new DiscoveryReceiver(), filter);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) { 
		if (intent.getAction().equals("eu.talvirix.BROADCAST_ACTION_WIFI_STATE_CHANGED") || intent.getAction().equals("eu.talvirix.BROADCAST_ACTION_INTERNET_STATE_CHANGED")) {
			// A connectivity change forces cache clearing only when Wi-Fi or internet is now
			// unavailable; a restart request always forces it.
			this.dispatchToProtocols(!WifiStateReceiver.isWifiConnected() || !InternetStateReceiver.isInternetAvailable());
		} else {
			this.dispatchToProtocols(true);
		}
	}
	
	private void dispatchToProtocols(boolean force) {
		for (DiscoveryProtocol protocol : protocols.values()) {
			protocol.start(force);
		}
	}
}
