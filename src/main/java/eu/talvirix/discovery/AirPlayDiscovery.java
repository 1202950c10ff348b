/*
 * Browses mDNS for "_raop._tcp" services and turns each into an AirPlayDeviceEntry in
 * SinkRegistry. The work runs as a chain of DNS-SD callbacks: serviceFound records the full name
 * and starts a resolve, and serviceResolved maps that name back to the browsed name and gets the
 * host address from a cache or an address query. resolveService then copies the TXT record into
 * the entry. The two maps carry state between these callbacks and are emptied by clearCaches.
 */
package eu.talvirix.discovery;

import android.util.Log;

import com.apple.dnssd.BrowseListener;
import com.apple.dnssd.DNSSD;
import com.apple.dnssd.DNSSDService;
import com.apple.dnssd.QueryListener;
import com.apple.dnssd.ResolveListener;
import com.apple.dnssd.TXTRecord;

import eu.talvirix.sink.Sink;
import eu.talvirix.sink.SinkRegistry;
import eu.talvirix.remote.AirPlayDeviceEntry;
import eu.talvirix.util.TalviRixUtils;

import java.net.InetAddress;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

final class AirPlayDiscovery extends DiscoveryProtocol implements BrowseListener, ResolveListener {
	private volatile DNSSDService browser = null;
	// full service name -> browsed service name
	private Map<String, String> serviceNames = new ConcurrentHashMap<>();
	// resolved addresses, keyed by interface index and host name
	private Map<String, InetAddress> addresses = new ConcurrentHashMap<>();
	
	@Override
	String getProtocolName() {
		return "airplay";
	}
	
	@Override
	void startDiscovery() {
		try {
			// Results arrive through serviceFound and serviceLost until browser.stop(); a failure
			// here is only logged and browser stays null.
			browser = DNSSD.browse("_raop._tcp", this);
		} catch (Throwable t) {
			TalviRixUtils.log(Log.ERROR, "Failed to browse for mdns-devices due to exception!", t);
		}
	}
	
	@Override
	Class<? extends Sink> getEntryClass() {
		return AirPlayDeviceEntry.class;
	}
	
	@Override
	void stopDiscovery() {
		if (browser != null) {
			browser.stop();
			browser = null;
		}
	}
	
	@Override
	void clearCaches() {
		this.serviceNames.clear();
		this.addresses.clear();
	}
	
	@Override
	public void serviceFound(DNSSDService browser, int flags, int ifIndex, String serviceName, String regType, String domain) {
		// A service already registered under its browsed name is added again directly, with no
		// resolve or TXT parsing.
		AirPlayDeviceEntry e = (AirPlayDeviceEntry) SinkRegistry.getSink(serviceName);
		if (e != null) {
			SinkRegistry.addSink(e);
		} else {
			final String fullServiceName;
			try {
				fullServiceName = DNSSD.constructFullName(serviceName, regType, domain);
				// serviceResolved receives only the full name, so this mapping is how it recovers
				// the browsed name that sinks are keyed by.
				this.serviceNames.put(fullServiceName, serviceName);
				DNSSD.resolve(flags, ifIndex, serviceName, regType, domain, this);
			} catch (Exception ex) {
				TalviRixUtils.log(Log.ERROR, "Failed to resolve service " + serviceName + " due to exception!", ex);
			}
		}
	}

	@Override
	public void serviceLost(DNSSDService browser, int flags, int ifIndex, String serviceName, String regType, String domain) {
		SinkRegistry.removeSink(serviceName, false);
	}
	
	@Override
	public void operationFailed(DNSSDService service, int errorCode) {
		TalviRixUtils.log(Log.ERROR, "Failed to browse for mdns-devices due to error: " + errorCode);
	}

	@Override
	public void serviceResolved(DNSSDService resolver, int flags, final int ifIndex,	final String fullName,	final String hostName, final int port, final TXTRecord record) {
		try {
			resolver.stop();
		} catch (Exception ex) {
			TalviRixUtils.log(Log.ERROR, "Failed to stop resolver due to exception!", ex);
		}
		
		final String serviceName = this.serviceNames.get(fullName);
		if (serviceName != null) {
			// The key is the interface index concatenated with the host name, e.g. 3 and
			// "host.local." give "3host.local.", so one host seen on two interfaces is cached
			// twice.
			InetAddress address = this.addresses.get(ifIndex + hostName);
			if (address != null) {
				TalviRixUtils.log(Log.DEBUG, "Resolved " + hostName + " by cache!");
				if (!this.resolveService(serviceName, address, port, record)) {
					TalviRixUtils.log(Log.ERROR, "Failed to resolve sevice " + fullName);
				}
			} else {
				try {
					// Asks for record type 1, class 1 (an IPv4 A record in class IN) for the host
					// on the interface the resolve came from.
					DNSSD.queryRecord(0, ifIndex, hostName, 1, 1, new QueryListener() {
						public void queryAnswered(DNSSDService query, int flags, int ifIndex, String fullname, int rrtype, int rrclass, byte[] rdata, int ttl) {
							try {
								query.stop();
							} catch (Exception ex) {
								TalviRixUtils.log(Log.ERROR, "Failed to stop query due to exception!", ex);
							}
							
							InetAddress address;
							try {
								// The A record's data is the 4-byte address; caching it lets later
								// resolves of this host on this interface skip the query.
								address = InetAddress.getByAddress(rdata);
								addresses.put(ifIndex + hostName, address);
								if (!resolveService(serviceName, address, port, record)) {
									TalviRixUtils.log(Log.ERROR, "Failed to resolve sevice " + fullName);
								}
							} catch (Exception ex) {
								TalviRixUtils.log(Log.ERROR, "Failed to query service " + fullName + " due to exception!", ex);
							}							
						}
						
						public void operationFailed(DNSSDService query, int errorCode) {
							TalviRixUtils.log(Log.ERROR, "Failed to query service " + fullName + " due to error: " + errorCode);
							try {
							query.stop();
							} catch (Exception ex) {
								TalviRixUtils.log(Log.ERROR, "Failed to stop query due to exception!", ex);
							}	
						}
					});
				} catch (Exception ex) {
					TalviRixUtils.log(Log.ERROR, "Failed to query service " + fullName + " due to exception!", ex);
				}
			}
		} else {
			TalviRixUtils.log(Log.ERROR, "Can't find serviceName for " + fullName + "!");
		}
	}

	/**
	 * Returns false, leaving the registry unchanged, when the browsed name has no "@" or the
	 * address is null. Only the text after the first "@" becomes the display name, e.g.
	 * "0A1B@Kitchen" gives "Kitchen"; an existing entry is updated rather than replaced.
	 */
	private boolean resolveService(String serviceName, InetAddress address, int port, TXTRecord record) {
		String[] split = serviceName.split("@", 2);
		if (split.length == 2) {
			String name = split[1];
			if (address != null) {
				AirPlayDeviceEntry entry = (AirPlayDeviceEntry) SinkRegistry.getSink(serviceName);
				if (entry == null) {
	                entry = new AirPlayDeviceEntry(serviceName, name);
				}

				// Boolean.valueOf is true only for "true" ignoring case, so a missing "pw" key
				// gives false.
				entry.setPasswordRequired(Boolean.valueOf(record.getValueAsString("pw")));
				
				// Needs both "am" and "pk", and a lowercased model containing "appletv" but
				// neither "appletv2" nor "appletv3"; otherwise the flag is left as it was.
				if (record.contains("am") && record.contains("pk")) {
					String model = record.getValueAsString("am").toLowerCase();
					if(model.contains("appletv") && !model.contains("appletv3") && !model.contains("appletv2")) {
						entry.setPairingSupported(true); 
					}
 				}
				
				// Each flag is a substring test on the raw value: an "et" of "0,1" counts as
				// encrypted, and an "md" of "0,1,2" turns on both metadata ("0") and artwork
				// ("1"). Without "md" both flags keep their earlier values.
				entry.setEncrypted(record.getValueAsString("et") != null && record.getValueAsString("et").contains("1"));
				
				if (record.getValueAsString("md") != null) {
					entry.setSendMetadata(record.getValueAsString("md").contains("0"));
				}
				if (record.getValueAsString("md") != null) {
					entry.setSendArtwork(record.getValueAsString("md").contains("1")); 
					}
				entry.setPort(port);
				entry.setHost(address.getHostAddress());
				
				SinkRegistry.addSink(entry);
			} else {
				TalviRixUtils.log(Log.ERROR, "Device doesn't have any address!");
				return false;
			}
		} else {
			TalviRixUtils.log(Log.ERROR, "Name cannot be parsed: " + serviceName);
			return false;
		}
		return true;
	}
}
