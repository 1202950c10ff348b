/*
 * Stand-in for Apple's DNS-SD Java API (com.apple.dnssd, served by no registry), written for this
 * project from its callers: the handle of a running browse, resolve, query or registration.
 */
package com.apple.dnssd;

public interface DNSSDService {
	/** Ends the operation; its listener hears nothing more. */
	void stop();
}
