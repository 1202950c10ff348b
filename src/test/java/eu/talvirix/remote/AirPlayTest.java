/*
 * Tests AirPlayDeviceEntry against a local AirPlayReceiver and its RtspReceiver. It covers Digest
 * authentication, the conversion of volume to and from dB, packet resends while a full track plays
 * from a local MusicService, and DACP replies. One test also checks how PlaybackController handles
 * seeks and stream switches, using a watched Ogg decoder. speaker() starts the receiver and points
 * a fresh entry at its host and RTSP port. tearDown empties SinkRegistry, then stops the entry and
 * the receiver, so every test calls speaker() first.
 */
package eu.talvirix.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.apple.dnssd.DNSSDEmbedded;

import eu.talvirix.AppHost;
import eu.talvirix.d.stream.SeekableInputStream;
import eu.talvirix.sink.Sink;
import eu.talvirix.sink.SinkRegistry;
import eu.talvirix.standin.AirPlayReceiver;
import eu.talvirix.standin.MusicService;
import eu.talvirix.standin.RtspReceiver;

import eu.talvirix.util.codec.CodecTest;
import eu.talvirix.util.codec.ogg.OggDecodingInputStream;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AirPlay's rules against the receiver stand-in: Digest, volume in dB, resends, DACP answers. */
@RunWith(RobolectricTestRunner.class)
public class AirPlayTest {
    private AirPlayReceiver receiver;
    private AirPlayDeviceEntry entry;

    /**
     * The flags are taken as key and value pairs, as in the discovery tests.
     */
    private RtspReceiver speaker(String password, String... flags) throws Exception {
        Map<String, String> txt = new HashMap<String, String>();
        for (int i = 0; i < flags.length; i += 2) {
            txt.put(flags[i], flags[i + 1]);
        }
        receiver = new AirPlayReceiver("Speaker", 0, password, txt);
        receiver.start();
        // The entry is built by hand rather than found through discovery, so its host and port
        // must be set explicitly.
        entry = new AirPlayDeviceEntry(receiver.getServiceName(), "Speaker");
        entry.setHost(DNSSDEmbedded.address().getHostAddress());
        entry.setPort(receiver.getRtsp().getPort());
        return receiver.getRtsp();
    }

    @After
    public void tearDown() throws Exception {
        SinkRegistry.removeAll(true);
        entry.stop();
        receiver.stop();
    }

    @Test
    public void digestPasswordWrongThenRight() throws Exception {
        RtspReceiver rtsp = speaker("secret");
        entry.setPassword("wrong");
        // With the wrong password the connection fails, the entry learns from the 401 that the
        // sink is protected, and it drops the password.
        assertFalse(entry.isAvailable());
        assertTrue("a 401 marks the sink as protected", entry.isPasswordRequired());
        assertNull("the wrong password is dropped", entry.getPassword());
        assertEquals(Sink.State.ERROR, entry.getState());

        entry.setPassword("secret");
        assertTrue(entry.isAvailable());
        // After the right password, the receiver's request log holds exactly these three requests,
        // in this order.
        assertEquals(Arrays.asList("ANNOUNCE", "SETUP", "RECORD"), rtsp.getRequests());

        Map<String, String> challenge = new HashMap<String, String>();
        challenge.put("realm", "raop");
        challenge.put("nonce", "abc");
        // The inputs are fixed (realm "raop", nonce "abc", password "pw", method and URI), so the
        // response is a constant uppercase hex string. Changing how the hash is built changes it.
        assertEquals("Digest username=\"iTunes\", realm=\"raop\", nonce=\"abc\", uri=\"rtsp://h/1\", response=\"023CDB081A13E29C4855472CB1517D77\"",
                entry.buildDigestHeader(challenge, "pw", "ANNOUNCE", "rtsp://h/1", true));
    }

    @Test
    public void volumeGoesOutInDecibelsAndComesBackFromTheSpeaker() throws Exception {
        RtspReceiver rtsp = speaker(null);
        assertTrue(entry.isAvailable());
        // For volumes 1 to 100 the value sent is -30 + 0.3 × volume: 50 gives -15 and 1 gives
        // -29.7. A volume of 0 and the out-of-range 101 both send -144.
        double[][] sent = {{50, -15}, {100, 0}, {1, -29.7}, {0, -144}, {101, -144}};
        for (double[] volume : sent) {
            entry.sendVolume((int) volume[0]);
            assertEquals(volume[1], rtsp.getVolume(), 1e-6);
        }
        // Coming back, (dB + 30) / 0.3 gives the volume: -15 gives 50 and -30 gives 0. -144 gives
        // 0, and 3 dB is clamped to 100.
        double[][] received = {{-15, 50}, {-30, 0}, {-144, 0}, {3, 100}};
        for (double[] volume : received) {
            entry.onVolumeChanged(volume[0]);
            assertEquals((int) volume[1], entry.getStoredVolume());
        }
    }

    @Test
    public void aLostPacketIsAskedForAgainAndTheRecordingIsWhole() throws Exception {
        File dir = new File(getClass().getResource("/musicservice").toURI());
        MusicService service = MusicService.start(0, new File(dir, "accounts.properties"), new File(dir, "catalogue"));
        // The property is set before login so that the entry reaches the local MusicService.
        System.setProperty("talvirix.service", "http://127.0.0.1:" + service.getListeningPort());
        try {
            RtspReceiver rtsp = speaker(null);
            // The receiver drops a packet; the test expects exactly one resend by the end.
            rtsp.setLosePacket(40);
            entry.login("alice", "secret");
            // Waits until the service reports a signed-in session, whose id is then used to pick
            // and load a track.
            for (int i = 0; i < 100 && service.signedIn().isEmpty(); i++) {
                AppHost.idle(200);
            }
            String id = service.signedIn().keySet().iterator().next();
            service.pick(id);
            service.load(id, 0, 0, true, "a");
            for (int i = 0; i < 150 && !entry.trackEnded; i++) {
                AppHost.idle(100);
            }
            assertTrue("the track ended", entry.trackEnded);
            entry.stop();
            assertEquals(1, rtsp.getResentPackets());
            // The recording must match, byte for byte, the app's own decoding of the same file.
            assertArrayEquals(pcm(new File(dir, "catalogue/a.ogg"), 352000), rtsp.getRecording());
        } finally {
            service.stop();
        }
    }

    @Test
    public void dacpAnswersUnknownRemotesAndCommands() throws Exception {
        speaker(null);
        assertTrue(entry.isAvailable());
        // An unknown DACP command still gets 204.
        assertEquals("an unknown command", 204, receiver.dacp("bogus"));
        // Only once the entry is registered does the DACP volume command reach it: -15 dB is
        // stored as 50.
        SinkRegistry.addSink(entry);
        assertEquals(204, receiver.dacp("setproperty?dmcp.device-volume=-15.0"));
        assertEquals(50, entry.getStoredVolume());

        DacpServer server = new DacpServer();
        try {
            URL url = new URL("http://127.0.0.1:" + server.getListeningPort() + "/ctrl-int/1/playpause");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Active-Remote", "12345");
            // A request with an Active-Remote that is not known gets 404.
            assertEquals("an unknown Active-Remote", 404, connection.getResponseCode());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aSeekWaitsForTheTimersReadAndAPausedTrackIsClosedWhenTheNextIsSet() throws Exception {
        speaker(null);
        byte[] ogg = Files.readAllBytes(new File(getClass().getResource("/musicservice/catalogue/a.ogg").toURI()).toPath());
        // inside counts the calls in progress. getAndIncrement returns the count before entering,
        // so any read or seek that starts while another is running adds at least 1 to overlaps.
        AtomicInteger inside = new AtomicInteger(), overlaps = new AtomicInteger();
        class Watched extends OggDecodingInputStream {
            boolean closed;

            Watched() throws Exception {
                super(SeekableInputStream.of(ogg));
            }

            @Override
            public int read(byte[] b, int off, int len) throws java.io.IOException {
                overlaps.addAndGet(inside.getAndIncrement());
                try {
                    return super.read(b, off, len);
                } finally {
                    inside.decrementAndGet();
                }
            }

            @Override
            public void seek(long pcmByte) throws java.io.IOException {
                overlaps.addAndGet(inside.getAndIncrement());
                try {
                    // The sleep widens the seek, so that a read not held off during a seek would
                    // overlap it and be counted.
                    Thread.sleep(2);
                    super.seek(pcmByte);
                } catch (InterruptedException e) {
                    throw new java.io.InterruptedIOException();
                } finally {
                    inside.decrementAndGet();
                }
            }

            @Override
            public void close() {
                // Only records the call, so the test can check that the paused track's decoder was
                // closed.
                closed = true;
            }
        }
        PlaybackController playback = new PlaybackController(new PlaybackController.PlaybackListener() {
            public void onEnd() {}
            public void onProgress(long ms, long sample, long total) {}
            public void onData(byte[] audio, int length) {}
            public void onPause() {}
            public void onPlay() {}
        });
        Watched first = new Watched();
        playback.setStream(first);
        playback.play();
        // A hundred seeks while playing give reads many chances to run into a seek.
        for (int i = 0; i < 100; i++) {
            playback.seek(500);
        }
        playback.pause();
        assertEquals("decoder reads during a seek", 0, overlaps.get());
        playback.setStream(new Watched());
        assertTrue("the paused track's decoder is closed", first.closed);
        playback.stop();
    }

    /** The app's own Ogg decoder's PCM of the file, the first bytes of it. */
    private static byte[] pcm(File ogg, int bytes) throws Exception {
        // Reads with a 4096-byte buffer, then Arrays.copyOf cuts the PCM to the requested length,
        // or pads it with zeros if it is shorter.
        return Arrays.copyOf(CodecTest.readAll(CodecTest.open(Files.readAllBytes(ogg.toPath())), 4096), bytes);
    }
}
