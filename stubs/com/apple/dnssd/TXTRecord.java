/*
 * Stand-in for Apple's DNS-SD Java API (com.apple.dnssd, served by no registry), written for this
 * project from its callers: a DNS TXT record, a run of length-prefixed "key=value" strings. Keys
 * match in any case and the first of a repeated key counts (RFC 6763, 6.4).
 */
package com.apple.dnssd;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class TXTRecord {
	private final byte[] data;
	// lower-cased key -> value, null for a key without '='
	private final Map<String, String> values = new HashMap<String, String>();

	public TXTRecord() {
		this(new byte[0]);
	}

	TXTRecord(byte[] data) {
		this.data = data;
		for (int i = 0; i < data.length; i += 1 + (data[i] & 0xFF)) {
			String entry = new String(data, i + 1, Math.min(data[i] & 0xFF, data.length - i - 1), StandardCharsets.UTF_8);
			int eq = entry.indexOf('=');
			String key = (eq < 0 ? entry : entry.substring(0, eq)).toLowerCase();
			if (!key.isEmpty() && !values.containsKey(key)) {
				values.put(key, eq < 0 ? null : entry.substring(eq + 1));
			}
		}
	}

	public boolean contains(String key) {
		return values.containsKey(key.toLowerCase());
	}

	/** The value of the key, or null when the key is missing or has no '='. */
	public String getValueAsString(String key) {
		return values.get(key.toLowerCase());
	}

	byte[] getRawBytes() {
		return data;
	}
}
