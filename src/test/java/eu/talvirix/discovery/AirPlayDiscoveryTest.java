/*
 * Starts local AirPlayReceiver services with chosen passwords and TXT flags, runs AirPlayDiscovery
 * against them and checks the AirPlayDeviceEntry that SinkRegistry lists for each one. All
 * receivers are started before discovery begins. listed() then polls the registry until the entry
 * appears, flag() reads the entry's fields by reflection, and logged() scans the "TalviRix" log
 * tag for the refusal message. tearDown stops discovery, then stops every receiver in parallel,
 * then empties the shared registry so no sink reaches the next test.
 */
package eu.talvirix.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.apple.dnssd.DNSSDEmbedded;

import eu.talvirix.AppHost;
import eu.talvirix.remote.AirPlayDeviceEntry;
import eu.talvirix.sink.SinkRegistry;
import eu.talvirix.standin.AirPlayReceiver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** AirPlay discovery rules: receivers of the stand-in listed as AirPlay sinks, flags from their TXT record. */
@RunWith(RobolectricTestRunner.class)
public class AirPlayDiscoveryTest {
	/**
	 * JUnit builds a new test object for each test method, so each test gets its own discovery
	 * instance.
	 */
	private final AirPlayDiscovery discovery = new AirPlayDiscovery();
	/**
	 * Holds every receiver started through receiver(), so that tearDown can stop each one.
	 */
	private final List<AirPlayReceiver> receivers = new ArrayList<AirPlayReceiver>();

	@After
	public void tearDown() throws InterruptedException {
		discovery.stopDiscovery();
		// each says goodbye for about 2 s: all at once
		List<Thread> stops = new ArrayList<Thread>();
		for (final AirPlayReceiver receiver : receivers) {
			stops.add(new Thread() {
				@Override
				public void run() {
					try {
						// An IOException ends only this thread's stop and does not fail the test.
						receiver.stop();
					} catch (IOException ignored) {
					}
				}
			});
			// Each thread starts as soon as it is built, and the join loop below waits for all of
			// them. Teardown therefore lasts about as long as the slowest goodbye, not the sum of
			// them.
			stops.get(stops.size() - 1).start();
		}
		for (Thread stop : stops) {
			stop.join();
		}
		// SinkRegistry is static and outlives the test object, so it is emptied here, after the
		// receivers are gone.
		SinkRegistry.removeAll(true);
	}

	/**
	 * The flags are read as key and value pairs: ("am", "AppleTV5,3", "pk", "00ff") gives
	 * am=AppleTV5,3 and pk=00ff. An odd count throws ArrayIndexOutOfBoundsException when the loop
	 * reaches the last key.
	 */
	private AirPlayReceiver receiver(String name, String password, String... flags) throws IOException {
		Map<String, String> txt = new HashMap<String, String>();
		for (int i = 0; i < flags.length; i += 2) {
			txt.put(flags[i], flags[i + 1]);
		}
		AirPlayReceiver receiver = new AirPlayReceiver(name, 0, password, txt);
		receiver.start();
		receivers.add(receiver);
		return receiver;
	}

	private static AirPlayDeviceEntry listed(AirPlayReceiver receiver) {
		// Makes up to 100 rounds of AppHost.idle(200) and stops early once the registry holds the
		// receiver's service name.
		for (int i = 0; i < 100 && SinkRegistry.getSink(receiver.getServiceName()) == null; i++) {
			AppHost.idle(200);
		}
		// The cast throws ClassCastException if that name is registered as another kind of sink.
		AirPlayDeviceEntry entry = (AirPlayDeviceEntry) SinkRegistry.getSink(receiver.getServiceName());
		assertNotNull(receiver.getServiceName() + " listed", entry);
		return entry;
	}

	private static boolean flag(AirPlayDeviceEntry entry, String field) {
		// Reads the named field of the entry by reflection and unboxes it, so a null value there
		// throws NullPointerException.
		return ReflectionHelpers.<Boolean>getField(entry, field);
	}

	private static boolean logged(String text) {
		// Matches by substring over every captured message for the tag, so a longer message that
		// contains the text also counts.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TalviRix")) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void flagsComeFromTheTxtRecord() throws IOException {
		// The six receivers cover these cases: a password, two Apple TV models with pk, one Apple
		// TV without pk, and et/md values with and without the flag digits.
		AirPlayReceiver locked = receiver("Hall@Upstairs", "secret");
		AirPlayReceiver appleTv = receiver("Apple TV", null, "am", "AppleTV5,3", "pk", "00ff");
		AirPlayReceiver oldAppleTv = receiver("Old Apple TV", null, "am", "AppleTV3,2", "pk", "00ff");
		AirPlayReceiver noPk = receiver("Apple TV without pk", null, "am", "AppleTV5,3");
		AirPlayReceiver speaker = receiver("Speaker", null, "et", "0,1", "md", "0,1,2");
		AirPlayReceiver plain = receiver("Plain", null, "et", "0", "md", "2");
		// Discovery starts only after all six receivers are running.
		discovery.startDiscovery();

		// the name after the first '@' is shown; pw=true needs a password
		AirPlayDeviceEntry entry = listed(locked);
		assertEquals("Hall@Upstairs", entry.getAlias());
		// The host must be the address that DNSSDEmbedded reports, and the port must be the
		// receiver's RTSP port.
		assertEquals(DNSSDEmbedded.address().getHostAddress(), entry.getHost());
		assertEquals(locked.getRtsp().getPort(), entry.getPort());
		assertTrue(entry.needsPassword());
		// The locked receiver has no TXT flags besides its password, so pairing and all three flag
		// fields stay false.
		assertFalse(entry.needsPairing() || flag(entry, "encrypted") || flag(entry, "sendMetadata") || flag(entry, "sendArtwork"));
		// pairing: am names an Apple TV other than 2 and 3, and pk is there
		assertTrue(listed(appleTv).needsPairing());
		assertFalse(listed(appleTv).needsPassword());
		// AppleTV3,2 is one of the excluded models, so having pk does not make it need pairing.
		assertFalse(listed(oldAppleTv).needsPairing());
		assertFalse(listed(noPk).needsPairing());
		// a "1" in et encrypts; md's "0" is text, its "1" artwork
		entry = listed(speaker);
		// et "0,1" contains a 1, and md "0,1,2" contains both 0 and 1, so all three flags are
		// true.
		assertTrue(flag(entry, "encrypted") && flag(entry, "sendMetadata") && flag(entry, "sendArtwork"));
		entry = listed(plain);
		// et "0" and md "2" hold none of the values that set a flag.
		assertFalse(flag(entry, "encrypted") || flag(entry, "sendMetadata") || flag(entry, "sendArtwork"));
	}

	@Test
	public void nameWithoutAtIsRefused() throws IOException {
		// A JmDNS instance of the test's own, on the same address, publishes a _raop._tcp service
		// whose name has no '@'.
		JmDNS bare = JmDNS.create(DNSSDEmbedded.address(), "bare");
		try {
			bare.registerService(ServiceInfo.create("_raop._tcp.local.", "Bare speaker", 5100, "pw=false"));
			discovery.startDiscovery();
			for (int i = 0; i < 100 && !logged("Name cannot be parsed: Bare speaker"); i++) {
				AppHost.idle(200);
			}
			assertTrue(logged("Name cannot be parsed: Bare speaker"));
			// The refused name produces no sink.
			assertNull(SinkRegistry.getSink("Bare speaker"));
		} finally {
			// Closed in finally so that the bare service is withdrawn even when an assertion
			// fails.
			bare.close();
		}
	}
}
