/*
 * Discovers UPnP MediaRenderer devices through a jupnp service bound once when the class loads,
 * and mirrors them as DlnaSink entries keyed by device UDN. Registry callbacks add or remove sinks
 * for renderers and for devices with a renderer as a direct child. Binding or unbinding broadcasts
 * a restart, so a start that found no service is retried once the connection arrives. Methods
 * using the service copy the static field locally and synchronize on that object, serializing
 * start, stop, cache clearing and router shutdown.
 */
package eu.talvirix.discovery;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import eu.talvirix.TalviRixApplication;
import eu.talvirix.services.UPnPService;
import eu.talvirix.sink.DlnaSink;
import eu.talvirix.sink.Sink;
import eu.talvirix.sink.SinkRegistry;
import eu.talvirix.util.TalviRixUtils;

import org.jupnp.android.AndroidUpnpService;
import org.jupnp.model.message.header.UDADeviceTypeHeader;
import org.jupnp.model.message.header.UpnpHeader;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.types.DeviceType;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.registry.Registry;
import org.jupnp.registry.RegistryListener;

public final class DlnaDiscovery extends DiscoveryProtocol implements RegistryListener {
	static volatile AndroidUpnpService upnpService = null;
	private static ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			upnpService = (AndroidUpnpService) service;
			TalviRixUtils.log(Log.DEBUG, "Connected to UPnP-service!");
			// The restart broadcast reaches DiscoveryReceiver, which force-restarts all protocols
			// so this one can start now that the service exists.
			TalviRixApplication.getAppContext().sendBroadcast(new Intent("eu.talvirix.BROADCAST_ACTION_RESTART_DISCOVERY"));
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			upnpService = null;
			TalviRixUtils.log(Log.DEBUG, "Disonnected from UPnP-service!");
			TalviRixApplication.getAppContext().sendBroadcast(new Intent("eu.talvirix.BROADCAST_ACTION_RESTART_DISCOVERY"));
		}
	};
	private static final DeviceType mediaRendererType = new UDADeviceType("MediaRenderer", 1);
	
	static {
		// BIND_AUTO_CREATE creates UPnPService if it is not already running.
		TalviRixApplication.getAppContext().bindService(new Intent(TalviRixApplication.getAppContext(), UPnPService.class), connection, Context.BIND_AUTO_CREATE);
	}
	
	UpnpHeader createSearchHeader() {
		return new UDADeviceTypeHeader(mediaRendererType);
	}

	public static AndroidUpnpService getUpnpService() {
		return upnpService;
	}

	@Override
	public void beforeShutdown(Registry registry) {}

	@Override
	public void afterShutdown() {}

	@Override
	public void remoteDeviceAdded(Registry registry, RemoteDevice remoteDevice) {
		// Embedded devices are checked one level at a time: recursion happens only when a direct
		// child is a renderer, so a renderer nested under a non-renderer child is not reached.
		if (isMediaRenderer(remoteDevice)) {
			addDevice(remoteDevice);
		} else if (hasMediaRendererEmbedded(remoteDevice)) {
			for (RemoteDevice embedded : remoteDevice.getEmbeddedDevices()) {
				remoteDeviceAdded(registry, embedded);
			}
		}
	}
	
	@Override
	public void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice device,	Exception ex) {}

	@Override
	public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device) {}
	
	@Override
	public void remoteDeviceRemoved(Registry registry, RemoteDevice remoteDevice) {
		if (isMediaRenderer(remoteDevice)) {
			removeDevice(remoteDevice);
		} else if (hasMediaRendererEmbedded(remoteDevice)) {
			for (RemoteDevice embedded : remoteDevice.getEmbeddedDevices()) {
				remoteDeviceRemoved(registry, embedded);
			}
		}
	}
	
	void removeDevice(Device d) {
		String udn = d.getIdentity().getUdn().getIdentifierString();
		DlnaSink s = (DlnaSink) SinkRegistry.getSink(udn);
		if (s != null) {
			// Removal passes the sink's isSoundSeeder flag through to SinkRegistry; a UDN with no
			// sink is ignored.
			SinkRegistry.removeSink(udn, s.isSoundSeeder());
		}
	}
	
	void addDevice(Device d) {
		// An existing sink for the UDN is reused rather than rebuilt with the new Device object.
		DlnaSink s = (DlnaSink) SinkRegistry.getSink(d.getIdentity().getUdn().getIdentifierString());
		if (s == null) {
			s = new DlnaSink(d.getIdentity().getUdn().getIdentifierString(), d);
		}
		SinkRegistry.addSink(s);
	}
	
	@Override
	public void remoteDeviceUpdated(Registry registry, RemoteDevice device) {}

	@Override
	public void localDeviceAdded(Registry registry, LocalDevice device) {}

	@Override
	public void localDeviceRemoved(Registry registry, LocalDevice device) {}

	@Override
	void startDiscovery() {
		AndroidUpnpService upnpService = DlnaDiscovery.upnpService;
		if (upnpService != null) {
			synchronized (upnpService) {
				Registry registry = upnpService.getRegistry();
				registry.addListener(this);
				// A registry paused by disableRouter needs its router re-enabled before resuming;
				// an enable failure is logged and resume still happens.
				if (registry.isPaused()) {
					try {
						upnpService.get().getRouter().enable();
					} catch (Exception e) {
						TalviRixUtils.log(Log.ERROR, "Exception while enabling router!", e);
					}
					registry.resume();
				}
				// Replaying already known devices recreates their sinks, since releaseAndStop
				// removed all DlnaSinks before this start.
				for (RemoteDevice d : registry.getRemoteDevices()) {
					remoteDeviceAdded(registry, d);
				}
				// The search header carries MediaRenderer version 1; answers arrive as
				// remoteDeviceAdded calls on the listener added above.
				upnpService.getControlPoint().search(createSearchHeader());
			}
		}
	}
	
	@Override
	void stopDiscovery() {
		AndroidUpnpService upnpService = DlnaDiscovery.upnpService;
		if (upnpService != null) {
			synchronized (upnpService) {
				TalviRixUtils.log(Log.DEBUG, "Disabling " + this.getProtocolName() + "-discovery..");
				upnpService.getRegistry().removeListener(this);
				// The router is shut down only when no other registry listener remains.
				if (upnpService.getRegistry().getListeners().size() == 0) {
					disableRouter();
				}
				TalviRixUtils.log(Log.DEBUG, "Disabled " + this.getProtocolName() + "-discovery!");
			}
		}
	}
	
	@Override
	Class<? extends Sink> getEntryClass() {
		return DlnaSink.class;
	}

	private static void disableRouter() {
		AndroidUpnpService upnpService = DlnaDiscovery.upnpService;
		if (upnpService != null) {
			synchronized (upnpService) {
				// Does nothing on an already paused registry; the router is disabled only when no
				// local devices are hosted, and a failed disable is tried exactly once more.
				if (!upnpService.getRegistry().isPaused()) {
					upnpService.getRegistry().pause();
					if (upnpService.getRegistry().getLocalDevices().size() == 0) {
						try {
							TalviRixUtils.log(Log.DEBUG, "Disabling router..");
							upnpService.get().getRouter().disable();
							TalviRixUtils.log(Log.DEBUG, "Router disabled!");
						} catch (Exception e) {
							TalviRixUtils.log(Log.ERROR, "Exception while disabling router, trying again..", e);
							try {
								upnpService.get().getRouter().disable();
								TalviRixUtils.log(Log.DEBUG, "Router disabled!");
							} catch (Exception e2) {
								TalviRixUtils.log(Log.ERROR, "Exception while disabling router!", e2);
							}
						}
					}
				}
			}
		}
	}

	boolean isMediaRenderer(Device d) {
		// Compares only the type name, so any version, such as MediaRenderer:1 or :2, counts as a
		// renderer.
		return mediaRendererType.getType().equals(d.getType().getType());
	}

	@Override
	void clearCaches() {
		super.clearCaches();
		AndroidUpnpService upnpService = DlnaDiscovery.upnpService;
		if (upnpService != null) {
			synchronized (upnpService) {
				// Removing renderer devices from the jupnp registry means the next search reports
				// them again as new additions.
				for (RemoteDevice d : upnpService.getRegistry().getRemoteDevices()) {
					if(isMediaRenderer(d) || hasMediaRendererEmbedded(d)) {
						upnpService.getRegistry().removeDevice(d);
					}
				}
			}
		}
	}
	
	private boolean hasMediaRendererEmbedded(Device d) {
		boolean found = false;
		if (d.hasEmbeddedDevices()) {
			for (Device c : d.getEmbeddedDevices()) {
				if (isMediaRenderer(c)) {
					found = true;
					break;
				}
			}
		}
		return found;
	}
	
	@Override
	String getProtocolName() {
		return "dlna";
	}
}
