/*
 * Stand-in for Apple's DNS-SD Java API (com.apple.dnssd, served by no registry), written for this
 * project from its callers: hears that a registration is announced, under the name it got.
 */
package com.apple.dnssd;

public interface RegisterListener {
	void serviceRegistered(DNSSDRegistration registration, int flags, String serviceName, String regType, String domain);

	void operationFailed(DNSSDService service, int errorCode);
}
