/*
 * Stand-in for Apple's DNS-SD Java API (com.apple.dnssd, served by no registry), written for this
 * project from its callers: thrown when an operation cannot be started.
 */
package com.apple.dnssd;

public class DNSSDException extends Exception {
	public DNSSDException(String message, Throwable cause) {
		super(message, cause);
	}
}
