/*
 * Stand-in for Apple's DNS-SD Java API (com.apple.dnssd, served by no registry), written for this
 * project from its callers: hears the services a browse finds and loses.
 */
package com.apple.dnssd;

public interface BrowseListener {
	void serviceFound(DNSSDService browser, int flags, int ifIndex, String serviceName, String regType, String domain);

	void serviceLost(DNSSDService browser, int flags, int ifIndex, String serviceName, String regType, String domain);

	void operationFailed(DNSSDService service, int errorCode);
}
