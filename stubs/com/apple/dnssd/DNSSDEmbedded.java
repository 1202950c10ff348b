/*
 * Stand-in for Apple's DNS-SD Java API (com.apple.dnssd, served by no registry), written for this
 * project from its callers: the embedded responder, here a JmDNS instance. It binds to the address
 * in the system property dnssd.address, else to the first non-loopback IPv4 address of an
 * interface that is up, else to 127.0.0.1. DNSSD's calls start it too if init has not run yet.
 */
package com.apple.dnssd;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import javax.jmdns.JmDNS;
import javax.jmdns.impl.JmDNSImpl;

public final class DNSSDEmbedded {
	/** Hears the start and end of the responder; init sets it. */
	public static volatile Listener listener;
	private static JmDNSImpl responder;
	private static int ifIndex;

	public interface Listener {
		void onStart();

		void onEnd();

		void onError();
	}

	private DNSSDEmbedded() {
	}

	/** Starts the responder and reports onStart, or onError when it cannot start. */
	public static void init(Listener l) {
		listener = l;
		try {
			responder();
		} catch (DNSSDException e) {
			l.onError();
			return;
		}
		l.onStart();
	}

	/** Stops a running responder and reports onEnd; does nothing when none runs. */
	public static void exit() {
		JmDNS stopping;
		synchronized (DNSSDEmbedded.class) {
			stopping = responder;
			responder = null;
		}
		if (stopping != null) {
			try {
				stopping.close();
			} catch (IOException ignored) {
			}
			Listener l = listener;
			if (l != null) {
				l.onEnd();
			}
		}
	}

	static synchronized JmDNSImpl responder() throws DNSSDException {
		if (responder == null) {
			try {
				InetAddress address = address();
				NetworkInterface ni = NetworkInterface.getByInetAddress(address);
				ifIndex = ni != null ? ni.getIndex() : 0;
				responder = (JmDNSImpl) JmDNS.create(address, "talvirix");
			} catch (IOException e) {
				throw new DNSSDException("Failed to start the responder", e);
			}
		}
		return responder;
	}

	static synchronized int ifIndex() {
		return ifIndex;
	}

	/** The address responders bind to (see the top); the device stand-ins use it too. */
	public static InetAddress address() throws IOException {
		String setting = System.getProperty("dnssd.address");
		if (setting != null) {
			return InetAddress.getByName(setting);
		}
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			if (ni.isUp() && !ni.isLoopback()) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (address instanceof Inet4Address) {
						return address;
					}
				}
			}
		}
		return InetAddress.getByName("127.0.0.1");
	}
}
