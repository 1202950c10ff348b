/*
 * Runs a sink's sign-in and queue playback against a music service that startService launches from
 * the /musicservice test resources. startService puts the service's address in the
 * talvirix.service property. stopService clears the sink registry and stops the service, so no
 * sink carries over between tests. Session work happens asynchronously, so each test acts on a
 * NotingSink and then polls with waitFor for the service's state, the latest toast or the sink's
 * list of played tracks.
 */
package eu.talvirix.remote2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import eu.talvirix.AppHost;
import eu.talvirix.TalviRixApplication;
import eu.talvirix.d.stream.Hex;
import eu.talvirix.messages.Schema;
import eu.talvirix.sink.Sink;
import eu.talvirix.sink.SinkCallback;
import eu.talvirix.sink.SinkRegistry;
import eu.talvirix.standin.MusicService;
import eu.talvirix.util.Base64Serializer;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The session's rules, with the music service stand-in and a sink that notes what it plays. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private MusicService service;

    /**
     * Completes every callback at once and keeps, in order, the names of the tracks handed to
     * playTrack, so they can be compared with the queue that was loaded.
     */
    static class NotingSink extends Sink {
        /**
         * Copy-on-write, so waitFor's condition can read the list while playTrack adds to it,
         * without locking.
         */
        final List<String> played = new CopyOnWriteArrayList<String>();

        NotingSink(String id) {
            // This name, followed by getName's "Test" in parentheses, is what the first test looks
            // for in the published device listing.
            super(id, "Noting");
        }

        @Override protected String getName() { return "Test"; }
        @Override protected void pausePlayback(SinkCallback callback) { callback.onSuccess(); }
        @Override protected boolean playTrack(Schema.Document track, SinkCallback callback) {
            played.add(track.name);
            callback.onSuccess();
            return true;
        }
        @Override protected int getStoredVolume() { return 50; }
        @Override protected void seekPlayback(int position) { }
        @Override protected void startPlayback(SinkCallback callback) { setPlayStatus(1); callback.onSuccess(); }
        @Override protected void sendVolume(int volume) { }
        @Override protected void stop() { }
        @Override protected boolean isAvailable() { return true; }
        @Override protected boolean supportsVolume() { return false; }
        @Override protected long getVolumeSteps() { return 0; }
        @Override public String getSinkType() { return "test"; }
    }

    @Before
    public void startService() throws Exception {
        File dir = new File(getClass().getResource("/musicservice").toURI());
        service = MusicService.start(0, new File(dir, "accounts.properties"), new File(dir, "catalogue"));
        System.setProperty("talvirix.service", "http://127.0.0.1:" + service.getListeningPort());
    }

    @After
    public void stopService() {
        SinkRegistry.removeAll(true);
        service.stop();
    }

    /**
     * The condition is checked before each wait, so one that is already true returns at once.
     * After a false check the test fails once 20000 ms have passed; otherwise it idles 200 ms and
     * checks again.
     */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !condition.call(); ) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            AppHost.idle(200);
        }
    }

    @Test
    public void refusedCredentialsAreDroppedAndTheDeviceIsPublishedAgain() throws Exception {
        final NotingSink sink = new NotingSink("refused");
        // Stored under "credentials-" plus this sink's id. The test expects the service to refuse
        // them and the sink to remove the key.
        TalviRixApplication.getPreferences().edit()
                .putString("credentials-refused", Base64Serializer.serialize(new Payload("alice", "stale token"))).commit();
        SinkRegistry.addSink(sink);
        waitFor("the stored credentials to be dropped", new Callable<Boolean>() {
            public Boolean call() {
                return !TalviRixApplication.getPreferences().contains("credentials-refused");
            }
        });
        waitFor("the device to be published", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return service.findDevices(3000).values().toString().contains("Noting (Test via ");
            }
        });

        // The wrong password is given directly; the service must refuse it and leave nobody signed
        // in.
        sink.login("alice", "wrong");
        waitFor("the failure toast", new Callable<Boolean>() {
            public Boolean call() {
                return "Login failed: Bad credentials".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertTrue(service.signedIn().isEmpty());
    }

    @Test
    public void theQueueMovesOnAtATracksEnd() throws Exception {
        final NotingSink sink = new NotingSink("queue");
        SinkRegistry.addSink(sink);
        sink.login("alice", "secret");
        waitFor("the sign-in", new Callable<Boolean>() {
            public Boolean call() {
                return !service.signedIn().isEmpty() && "Logged in".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // Only this sink signs in, so the first key of the signed-in map is its id.
        final String id = service.signedIn().keySet().iterator().next();
        service.pick(id);
        service.load(id, 0, 0, true, "a", "b");
        waitFor("the first track", new Callable<Boolean>() {
            public Boolean call() {
                return sink.played.equals(Arrays.asList("Tone A"));
            }
        });

        sink.onEndOfTrack();
        waitFor("the next track", new Callable<Boolean>() {
            public Boolean call() {
                // The service's reported track must change as well, so the move reached the
                // service and was not only played locally.
                return sink.played.equals(Arrays.asList("Tone A", "Tone B")) && "62".equals(service.state(id).getProperty("track"));
            }
        });
        assertEquals(Sink.State.CONNECTED, sink.getState());
    }

    @Test
    public void hexReadsOddLengthsAndEitherCase() {
        // "ABC" has an odd length and is read as "0ABC", giving 0x0a and 0xbc; toHex writes lower
        // case and keeps the leading zero.
        assertArrayEquals(new byte[] {0x0a, (byte) 0xbc}, Hex.fromHex("ABC"));
        assertEquals("0abc", Hex.toHex(Hex.fromHex("abc")));
        // 0x80 and 0xff are negative as Java bytes, so these check that the sign bit does not
        // alter the hex digits.
        byte[] edges = {0, 0x7f, (byte) 0x80, (byte) 0xff};
        assertEquals("007f80ff", Hex.toHex(edges));
        assertArrayEquals(edges, Hex.fromHex(Hex.toHex(edges)));
        try {
            Hex.fromHex("0g");
            fail("'g' is no hex digit");
        } catch (IllegalArgumentException expected) {
        }
    }
}
