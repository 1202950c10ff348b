/*
 * Starts DLNA renderer devices from the test package on the local network and checks two things:
 * that the app lists them, drops them and lists them again, and that MusicService, acting as
 * controller, plays tracks through the app onto a renderer. Tests start the app with startApp and
 * wait with waitFor, which idles the host in 100 ms steps and fails after 20 s. They read the list
 * through listed. Every device started is added to devices, so tearDown stops it even after a
 * failure, once it has cleared SinkRegistry.
 */
package eu.talvirix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import eu.talvirix.activities.MainActivity;
import eu.talvirix.fragments.SinkFragment;
import eu.talvirix.sink.Sink;
import eu.talvirix.sink.SinkRegistry;
import eu.talvirix.standin.DlnaRenderer;
import eu.talvirix.standin.MusicService;
import eu.talvirix.trial.R;
import eu.talvirix.util.AudioPrefs;
import eu.talvirix.util.codec.AudioCodec;
import eu.talvirix.util.codec.CodecTest;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.support.model.TransportState;
import org.robolectric.RobolectricTestRunner;

/** DLNA renderers listed, and played to by the controller. */
@RunWith(RobolectricTestRunner.class)
public class DlnaRenderersTest {
    /**
     * Holds the service's accounts file and its catalogue folder with tracks a, b and c and
     * cover.jpg.
     */
    private final File dir = new File("src/test/resources/musicservice");
    private final List<DlnaRenderer> devices = new ArrayList<>();

    @After
    public void tearDown() {
        SinkRegistry.removeAll(true);
        for (DlnaRenderer device : devices) {
            device.stop();
        }
    }

    private static void waitFor(String what, BooleanSupplier done) {
        // The deadline is asserted only while the condition is false, so a condition already met
        // passes without idling; what is the failure message.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); AppHost.idle(100)) {
            assertTrue(what, System.currentTimeMillis() < end);
        }
    }

    /** Wi-Fi coming on starts discovery, also after earlier tests. */
    private static MainActivity startApp() {
        // Switching the network off before the start guarantees that switching it on afterwards is
        // a change the app sees.
        AppHost.setNetwork(false, false);
        MainActivity activity = AppHost.start().get();
        AppHost.setNetwork(true, true);
        return activity;
    }

    private static String listed(MainActivity activity) {
        ListView list = activity.findViewById(android.R.id.list);
        String names = "";
        for (int i = 0; i < list.getCount(); i++) {
            Sink sink = (Sink) list.getItemAtPosition(i);
            // Each entry is the sink's toString and its type, e.g. "Hall/dlna". Entries are joined
            // by spaces and then trimmed, so an empty list gives "".
            names += " " + sink + "/" + sink.getSinkType();
        }
        return names.trim();
    }

    @Test
    public void renderersListedGoneAndBack() throws Exception {
        MainActivity activity = startApp();
        DlnaRenderer hall = DlnaRenderer.start("Hall", "Box", true);
        DlnaRenderer den = DlnaRenderer.start("Den", "Box", false);
        // The third device is not a renderer and must not appear: the expected text holds only Den
        // and Hall, in list order.
        devices.addAll(Arrays.asList(hall, den, DlnaRenderer.startNonRenderer("Files")));
        waitFor("both listed", () -> listed(activity).equals("Den/dlna Hall/dlna"));
        den.stop();
        waitFor("Den gone", () -> listed(activity).equals("Hall/dlna"));

        // After the refresh, the sink for hall's UDN must be a different object from this one
        // while the list reads the same.
        Sink before = SinkRegistry.getSink(hall.getUdn());
        ((SinkFragment) activity.getSupportFragmentManager().findFragmentById(R.id.sink_fragment)).onRefresh();
        waitFor("found anew", () -> SinkRegistry.getSink(hall.getUdn()) != before && listed(activity).equals("Hall/dlna"));
        // With Wi-Fi off the list must empty, and with Wi-Fi back Hall must return.
        AppHost.setNetwork(false, false);
        waitFor("no Wi-Fi, no list", () -> listed(activity).isEmpty());
        AppHost.setNetwork(true, true);
        waitFor("back with Wi-Fi", () -> listed(activity).equals("Hall/dlna"));
    }

    @Test
    public void controllerPlaysTracksOnTheRenderer() throws Exception {
        MusicService service = MusicService.start(0, new File(dir, "accounts.properties"), new File(dir, "catalogue"));
        // Port 0 lets the service choose a free port, which the app is given through the
        // talvirix.service property.
        System.setProperty("talvirix.service", "http://127.0.0.1:" + service.getListeningPort());
        try {
            DlnaRenderer tv = DlnaRenderer.start("TV", "Box", false);
            devices.add(tv);
            startApp();
            waitFor("listed", () -> SinkRegistry.getSink(tv.getUdn()) != null);
            Sink sink = SinkRegistry.getSink(tv.getUdn());
            String found = null;
            // Up to five searches of 2 s each look for a device whose name starts with "TV". The
            // last match wins, and found stays null if none is seen.
            for (int i = 0; i < 5 && found == null; i++) {
                for (Map.Entry<String, String> device : service.findDevices(2000).entrySet()) {
                    found = device.getValue().startsWith("TV") ? device.getKey() : found;
                }
            }
            String id = found;
            assertTrue(service.pair(id, "alice", "secret"));
            service.pick(id);
            // The service pairs with the device and picks it; the app's sink must then reach
            // CONNECTED.
            waitFor("connected", () -> sink.getState() == Sink.State.CONNECTED);

            // Loading tracks a and b makes the renderer fetch a as WAV, which is compared past its
            // header with the app's own decoding of a.ogg.
            service.load(id, 0, 0, true, "a", "b");
            waitFor("a fetched", () -> tv.getReceived() != null);
            service.send(id, "pause");
            assertTrue(tv.awaitState(TransportState.PAUSED_PLAYBACK, 5000));
            assertTrue(isWavOf(pcm("a"), tv.getReceived()));
            assertArrayEquals(bytes("cover.jpg"), tv.getCover());

            // A seek to 1000 ms makes the renderer fetch a second time; that fetch is answered
            // with 206, the HTTP status for a partial range, and the position reads 1000 ms.
            service.send(id, "seek 1000");
            waitFor("range fetched", () -> tv.getFetches().size() == 2);
            assertEquals(206, tv.getFetches().get(1).status);
            assertEquals(1000, tv.getPositionMs());
            service.send(id, "volume 40");
            // The service's 40 % maps onto the renderer's 0 to 60 range: 0.4 × 60 = 24.
            waitFor("40% of 0..60", () -> tv.getVolume() == 24);
            tv.setOwnVolume(45);
            // In the other direction, 45 of 60 on the renderer is stored as 75 on the service.
            waitFor("own volume stored", () -> "75".equals(service.state(id).getProperty("volume")));

            service.send(id, "play");
            byte[] b = pcm("b");
            waitFor("b after a", () -> isWavOf(b, tv.getReceived()));
            // Track b must play after a, and the sink must report that it ended.
            waitFor("b ended", () -> sink.trackEnded);

            // With the DLNA codec set to OGG, track c reaches the renderer as the catalogue's
            // c.ogg bytes unchanged.
            AudioPrefs.setDlnaCodec(AudioCodec.OGG);
            service.load(id, 0, 0, true, "c");
            byte[] c = bytes("c.ogg");
            waitFor("c as Ogg", () -> Arrays.equals(c, tv.getReceived()));
            // Deselecting must disconnect the sink and leave the renderer STOPPED.
            service.send(id, "deselect");
            waitFor("stopped", () -> sink.getState() == Sink.State.DISCONNECTED);
            assertEquals(TransportState.STOPPED, tv.getTransportState());
        } finally {
            service.stop();
        }
    }

    private static boolean isWavOf(byte[] pcm, byte[] wav) {
        // The comparison skips the first 44 bytes of wav, the size of a canonical WAV header. The
        // ranged Arrays.equals also needs equal lengths, so wav must be exactly 44 bytes longer
        // than pcm.
        return wav != null && Arrays.equals(pcm, 0, pcm.length, wav, 44, wav.length);
    }

    private byte[] bytes(String name) throws Exception {
        return Files.readAllBytes(new File(dir, "catalogue/" + name).toPath());
    }

    /** The app's own decoder's PCM of the track. */
    private byte[] pcm(String track) throws Exception {
        // CodecTest opens the Ogg bytes and reads them to the end in 4096-byte steps.
        return CodecTest.readAll(CodecTest.open(bytes(track + ".ogg")), 4096);
    }
}
