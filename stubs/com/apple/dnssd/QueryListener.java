/*
 * Stand-in for Apple's DNS-SD Java API (com.apple.dnssd, served by no registry), written for this
 * project from its callers: hears the data of a queried record.
 */
package com.apple.dnssd;

public interface QueryListener {
	void queryAnswered(DNSSDService query, int flags, int ifIndex, String fullName, int rrtype, int rrclass, byte[] rdata, int ttl);

	void operationFailed(DNSSDService service, int errorCode);
}
