/*
 * Stand-in for Apple's DNS-SD Java API (com.apple.dnssd, served by no registry), written for this
 * project from its callers: browse, resolve, record query and registration, handed on to the JmDNS
 * responder of DNSSDEmbedded. Listeners hear from JmDNS's threads or the operation's own thread;
 * callbacks give flags 0, registration types as "_raop._tcp." and the domain "local.".
 */
package com.apple.dnssd;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import javax.jmdns.impl.DNSEntry;
import javax.jmdns.impl.DNSOutgoing;
import javax.jmdns.impl.DNSQuestion;
import javax.jmdns.impl.DNSRecord;
import javax.jmdns.impl.JmDNSImpl;
import javax.jmdns.impl.constants.DNSConstants;
import javax.jmdns.impl.constants.DNSRecordClass;
import javax.jmdns.impl.constants.DNSRecordType;

public abstract class DNSSD {
	public static final int ALL_INTERFACES = 0;
	// DNS-SD's error code for an operation that got no answer in time
	private static final int TIMEOUT = -65568;
	// DNS-SD's error code for any other failure
	private static final int UNKNOWN = -65537;
	private static final long WAIT_MS = 3000;
	private static final ExecutorService REGISTRATIONS = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "dnssd-register");
			thread.setDaemon(true);
			return thread;
		}
	});

	public static DNSSDService browse(final String regType, final BrowseListener listener) throws DNSSDException {
		final JmDNSImpl jmdns = DNSSDEmbedded.responder();
		final String type = type(regType, null);
		final int ifIndex = DNSSDEmbedded.ifIndex();
		class Browser extends Operation implements ServiceListener {
			public void serviceAdded(ServiceEvent event) {
				if (!stopped && isAnnounced(jmdns, type, event.getName())) {
					listener.serviceFound(this, 0, ifIndex, event.getName(), dot(regType), domain(null));
				}
			}

			public void serviceRemoved(ServiceEvent event) {
				if (!stopped) {
					listener.serviceLost(this, 0, ifIndex, event.getName(), dot(regType), domain(null));
				}
			}

			public void serviceResolved(ServiceEvent event) {
			}

			@Override
			public void stop() {
				super.stop();
				jmdns.removeServiceListener(type, this);
			}
		}
		Browser browser = new Browser();
		jmdns.addServiceListener(type, browser);
		return browser;
	}

	/** Answers once, with the TXT record when one comes within WAIT_MS, as JmDNS may learn it last. */
	public static DNSSDService resolve(int flags, final int ifIndex, final String serviceName, final String regType, final String domain, final ResolveListener listener) throws DNSSDException {
		final JmDNSImpl jmdns = DNSSDEmbedded.responder();
		return start(new Operation() {
			@Override
			public void run() {
				long end = System.currentTimeMillis() + WAIT_MS;
				ServiceInfo info = null;
				do {
					ServiceInfo found = jmdns.getServiceInfo(type(regType, domain), serviceName, 1000);
					info = found != null ? found : info;
				} while (!stopped && (info == null || info.getTextBytes().length <= 1) && pause(end, 200));
				if (stopped) {
					return;
				}
				if (info == null) {
					listener.operationFailed(this, TIMEOUT);
				} else {
					listener.serviceResolved(this, 0, ifIndex, constructFullName(serviceName, regType, domain), info.getServer(), info.getPort(), new TXTRecord(info.getTextBytes()));
				}
			}
		});
	}

	/** Answers from JmDNS's cache, asking the network until it holds the record. A and AAAA only. */
	public static DNSSDService queryRecord(int flags, final int ifIndex, final String serviceName, final int rrtype, final int rrclass, final QueryListener listener) throws DNSSDException {
		final JmDNSImpl jmdns = DNSSDEmbedded.responder();
		final DNSRecordType type = DNSRecordType.typeForIndex(rrtype);
		final DNSRecordClass recordClass = DNSRecordClass.classForIndex(rrclass);
		return start(new Operation() {
			@Override
			public void run() {
				long end = System.currentTimeMillis() + WAIT_MS;
				do {
					for (DNSEntry entry : jmdns.getCache().getDNSEntryList(serviceName, type, recordClass)) {
						DNSRecord record = (DNSRecord) entry;
						InetAddress[] addresses = record.getServiceInfo().getInetAddresses();
						if (addresses.length > 0 && !record.isExpired(System.currentTimeMillis())) {
							if (!stopped) {
								listener.queryAnswered(this, 0, ifIndex, serviceName, rrtype, rrclass, addresses[0].getAddress(), record.getTTL());
							}
							return;
						}
					}
					try {
						DNSOutgoing query = new DNSOutgoing(DNSConstants.FLAGS_QR_QUERY);
						query.addQuestion(DNSQuestion.newQuestion(serviceName, type, recordClass, false));
						jmdns.send(query);
					} catch (IOException ignored) {
						// asked again on the next round
					}
				} while (!stopped && pause(end, 500));
				if (!stopped) {
					listener.operationFailed(this, TIMEOUT);
				}
			}
		});
	}

	/**
	 * Returns at once and reports serviceRegistered once the service is announced on the responder's
	 * own host (host is not used). Registrations and their stops run one after the other on one
	 * thread, as the daemon takes them, so a name given up is free for the next registration.
	 */
	public static DNSSDRegistration register(int flags, int ifIndex, String serviceName, final String regType, final String domain, String host, int port, TXTRecord txtRecord, final RegisterListener listener) throws DNSSDException {
		final JmDNSImpl jmdns = DNSSDEmbedded.responder();
		final ServiceInfo info = ServiceInfo.create(type(regType, domain), serviceName, port, 0, 0, txtRecord.getRawBytes());
		Operation registration = new Operation() {
			@Override
			public void run() {
				if (stopped) {
					return;
				}
				try {
					jmdns.registerService(info);
					listener.serviceRegistered(this, 0, info.getName(), dot(regType), domain(domain));
				} catch (IOException e) {
					listener.operationFailed(this, UNKNOWN);
				}
			}

			@Override
			public void stop() {
				super.stop();
				REGISTRATIONS.execute(new Runnable() {
					public void run() {
						jmdns.unregisterService(info);
					}
				});
			}
		};
		REGISTRATIONS.execute(registration);
		return registration;
	}

	/** The name with '.' and '\' escaped, then the type and the domain, e.g. "a\.b._raop._tcp.local.". */
	public static String constructFullName(String serviceName, String regType, String domain) {
		return serviceName.replace("\\", "\\\\").replace(".", "\\.") + "." + dot(regType) + domain(domain);
	}

	/**
	 * Whether the cache holds a live pointer from the type to the service: a new browse also hears
	 * of services that said goodbye a moment ago (their records are not swept yet).
	 */
	private static boolean isAnnounced(JmDNSImpl jmdns, String type, String serviceName) {
		for (DNSEntry entry : jmdns.getCache().getDNSEntryList(type, DNSRecordType.TYPE_PTR, DNSRecordClass.CLASS_IN)) {
			DNSRecord record = (DNSRecord) entry;
			if (serviceName.equals(record.getServiceInfo().getName()) && !record.isExpired(System.currentTimeMillis())) {
				return true;
			}
		}
		return false;
	}

	private static String dot(String name) {
		return name.endsWith(".") ? name : name + ".";
	}

	private static String domain(String domain) {
		return domain == null || domain.isEmpty() ? "local." : dot(domain);
	}

	private static String type(String regType, String domain) {
		return dot(regType) + domain(domain);
	}

	private static Operation start(Operation operation) {
		Thread thread = new Thread(operation, "dnssd");
		thread.setDaemon(true);
		thread.start();
		return operation;
	}

	private static class Operation implements DNSSDRegistration, Runnable {
		volatile boolean stopped;

		public void stop() {
			stopped = true;
		}

		public void run() {
		}

		/** Sleeps ms, then tells whether the deadline end is still ahead. */
		boolean pause(long end, long ms) {
			try {
				Thread.sleep(ms);
			} catch (InterruptedException e) {
				return false;
			}
			return System.currentTimeMillis() < end;
		}
	}
}
