/*
 * Stand-in for Apple's DNS-SD Java API (com.apple.dnssd, served by no registry), written for this
 * project from its callers: hears a service's host, port and TXT record.
 */
package com.apple.dnssd;

public interface ResolveListener {
	void serviceResolved(DNSSDService resolver, int flags, int ifIndex, String fullName, String hostName, int port, TXTRecord txtRecord);

	void operationFailed(DNSSDService service, int errorCode);
}
