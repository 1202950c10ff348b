/*
 * Stand-in for Apple's DNS-SD Java API (com.apple.dnssd, served by no registry), written for this
 * project from its callers: the handle of a registered service; stop() withdraws it.
 */
package com.apple.dnssd;

public interface DNSSDRegistration extends DNSSDService {
}
