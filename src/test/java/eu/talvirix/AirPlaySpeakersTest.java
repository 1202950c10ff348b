package eu.talvirix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import eu.talvirix.activities.MainActivity;
import eu.talvirix.fragments.SinkFragment;
import eu.talvirix.sink.Sink;
import eu.talvirix.sink.Sink.State;
import eu.talvirix.sink.SinkRegistry;
import eu.talvirix.standin.AirPlayReceiver;
import eu.talvirix.standin.MusicService;
import eu.talvirix.standin.RtspReceiver;
import eu.talvirix.trial.R;
import eu.talvirix.util.codec.CodecTest;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** AirPlay receiver stand-ins listed and acted on, played to by the controller, their buttons. */
@RunWith(RobolectricTestRunner.class)
public class AirPlaySpeakersTest {
    /**
     * Holds accounts.properties and the catalogue the service serves, including a.ogg, b.ogg and
     * cover.jpg.
     */
    private final File dir = new File("src/test/resources/musicservice");
    /**
     * Newest first, because receiver() inserts at index 0.
     */
    private final List<AirPlayReceiver> receivers = new ArrayList<AirPlayReceiver>();
    private MusicService service;
    private MainActivity activity;
    private ListView list;

    @After
    public void tearDown() throws Exception {
        SinkRegistry.removeAll(true);
        service.stop();
        // Each stop takes seconds, so the stops run on their own threads and are joined
        // afterwards; the wait is then about the longest stop rather than the sum of all of them.
        List<Thread> stops = new ArrayList<Thread>(); // a goodbye of seconds each: all at once
        for (AirPlayReceiver receiver : receivers) {
            stops.add(new Thread(() -> {
                try {
                    // The lambda cannot throw a checked exception, so a failed stop is swallowed
                    // and its thread still ends for join.
                    receiver.stop();
                } catch (java.io.IOException ignored) {
                }
            }));
            stops.get(stops.size() - 1).start();
        }
        for (Thread stop : stops) {
            stop.join();
        }
    }

    /** The service, then the app with its list refreshed (discovery on this start's responder), no receiver on yet. */
    private void start() throws Exception {
        // Port 0 is passed, and the port actually in use is read back with getListeningPort on the
        // next line.
        service = MusicService.start(0, new File(dir, "accounts.properties"), new File(dir, "catalogue"));
        // Set before AppHost.start so the app sees the service's address from its first start.
        System.setProperty("talvirix.service", "http://127.0.0.1:" + service.getListeningPort());
        AppHost.setNetwork(true, true);
        activity = AppHost.start().get();
        // The sink list that listed(), row() and lockAlpha() read.
        list = (ListView) activity.findViewById(android.R.id.list);
        refresh();
    }

    private void refresh() {
        ((SinkFragment) activity.getSupportFragmentManager().findFragmentById(R.id.sink_fragment)).onRefresh();
        // Gives discovery 500 ms of running time after the refresh.
        AppHost.idle(500);
    }

    private AirPlayReceiver receiver(String name, String password, String... flags) throws Exception {
        Map<String, String> txt = new HashMap<String, String>();
        // Flags come as key and value in turn, e.g. "am", "AppleTV5,3", "pk", "00ff" gives two TXT
        // entries; an odd count throws at flags[i + 1].
        for (int i = 0; i < flags.length; i += 2) {
            txt.put(flags[i], flags[i + 1]);
        }
        // Port 0 as in start(); the new receiver lands at index 0, which the next two lines rely
        // on.
        receivers.add(0, new AirPlayReceiver(name, 0, password, txt));
        receivers.get(0).start();
        return receivers.get(0);
    }

    private static void waitFor(String what, Callable<Boolean> done) throws Exception {
        // The condition is checked before any idling, so a condition that already holds returns at
        // once; otherwise the loop idles 100 ms between checks and fails with the message what
        // after 20 s.
        for (long end = System.currentTimeMillis() + 20000; !done.call(); AppHost.idle(100)) {
            assertTrue(what, System.currentTimeMillis() < end);
        }
    }

    /**
     * The items' text joined by single spaces, in adapter order; an empty list gives "".
     */
    private String listed() {
        String names = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names += " " + list.getAdapter().getItem(i);
        }
        return names.trim();
    }

    /** A view of the receiver's row as the adapter draws it. */
    private View row(AirPlayReceiver receiver, int id) {
        int i = 0;
        // The receiver must already be listed: the scan stops only at a sink whose device id
        // equals the receiver's service name.
        while (!((Sink) list.getAdapter().getItem(i)).getDeviceId().equals(receiver.getServiceName())) {
            i++;
        }
        // A null convertView makes the adapter build a fresh row, so the result shows the sink's
        // current state.
        return list.getAdapter().getView(i, null, list).findViewById(id);
    }

    private int lockAlpha(AirPlayReceiver receiver) {
        // Layer 2 of the sink icon is the lock; the first test expects alpha 255 for a receiver
        // with a password and 0 for an open one.
        return ((LayerDrawable) ((ImageView) row(receiver, R.id.sinkIcon)).getDrawable()).getDrawable(2).getAlpha();
    }

    /** Types into the latest dialog and presses its positive button. */
    private static MaterialDialog enter(String text) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText(text);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        return dialog;
    }

    /** Finds the published sink as the controller and hands it credentials. */
    private String paired(String alias) throws Exception {
        // A one-element array so the lambda can store the id; if several devices match, the last
        // one found wins.
        String[] id = new String[1];
        waitFor(alias + " published", () -> {
            for (Map.Entry<String, String> device : service.findDevices(1000).entrySet()) {
                id[0] = device.getValue().startsWith(alias + " (") ? device.getKey() : id[0];
            }
            return id[0] != null;
        });
        assertTrue(service.pair(id[0], "alice", "secret"));
        return id[0];
    }

    @Test
    public void receiversListedWithTheirFlagsPairedByPinGoneWhenStoppedAndFoundAnew() throws Exception {
        start();
        AirPlayReceiver hall = receiver("Hall", "secret");
        AirPlayReceiver tv = receiver("Apple TV", null, "am", "AppleTV5,3", "pk", "00ff");
        AirPlayReceiver porch = receiver("Porch", null);
        // All three receivers must appear next to each other in this order.
        waitFor("three listed", () -> listed().contains("Apple TV Hall Porch"));
        Sink hallSink = SinkRegistry.getSink(hall.getServiceName());
        Sink tvSink = SinkRegistry.getSink(tv.getServiceName());
        // A password makes Hall need a password only, and the pk flag makes the Apple TV need
        // pairing only.
        assertTrue(hallSink.needsPassword() && !hallSink.needsPairing() && tvSink.needsPairing() && !tvSink.needsPassword());
        assertEquals(View.GONE, row(porch, R.id.ic_interaction_required).getVisibility());
        assertEquals(255, lockAlpha(hall));
        assertEquals(0, lockAlpha(porch));

        // a tap flashes the launch button towards the primary colour, 70 % opaque, and back
        View button = activity.findViewById(R.id.action_launch_spotify);
        int colour = ((ColorDrawable) button.getBackground()).getColor();
        List<Integer> flash = new ArrayList<Integer>();
        // Records every colour the flash animation sets while still applying it.
        button.setBackground(new ColorDrawable(colour) {
            @Override
            public void setColor(int next) {
                flash.add(next);
                super.setColor(next);
            }
        });
        list.performItemClick(null, 0, 0);
        AppHost.idle(0);
        // argb >>> 24 is the alpha; 70 % of 255 is about 178, so some step below 200 shows the
        // flash, and the last recorded colour must be the original one.
        assertTrue(flash.stream().anyMatch(argb -> argb >>> 24 < 200));
        assertEquals(colour, (int) flash.get(flash.size() - 1));

        // the PIN dialog: a wrong PIN asks again with a new PIN, the right one pairs
        row(tv, R.id.ic_interaction_required).performClick();
        waitFor("a PIN shown", () -> tv.getRtsp().getPin() != null);
        // Types a PIN that differs from the shown one: 1111 if the PIN is 0000, else 0000.
        MaterialDialog first = enter(tv.getRtsp().getPin().equals("0000") ? "1111" : "0000");
        // A wrong PIN has to bring a new dialog together with a new PIN.
        waitFor("asked again", () -> ShadowDialog.getLatestDialog() != first && tv.getRtsp().getPin() != null);
        enter(tv.getRtsp().getPin());
        service.pick(paired("Apple TV")); // published once paired
        waitFor("the Apple TV verifies the app", () -> tvSink.getState() == State.CONNECTED);
        assertEquals(View.GONE, row(tv, R.id.ic_interaction_required).getVisibility());

        // a receiver that stops leaves the list and the service without a refresh
        String porchId = paired("Porch");
        porch.stop();
        // Porch must leave the app's list, the service's signed-in map and the service's device
        // search, all without a refresh.
        waitFor("Porch gone", () -> listed().equals("Apple TV Hall") && !service.signedIn().containsKey(porchId) && !service.findDevices(1000).containsKey(porchId));
        refresh();
        // After the refresh Hall is a new Sink object, which shows it was discovered again rather
        // than kept.
        waitFor("found anew", () -> SinkRegistry.getSink(hall.getServiceName()) != hallSink && listed().equals("Apple TV Hall"));
    }

    @Test
    public void passwordGivenThenTheControllerPlaysAndTheSpeakersButtonsReachTheSession() throws Exception {
        start();
        AirPlayReceiver den = receiver("Den", "secret", "md", "0,1,2");
        RtspReceiver rtsp = den.getRtsp();
        waitFor("listed", () -> listed().contains("Den"));
        Sink sink = SinkRegistry.getSink(den.getServiceName());

        // the password dialog: the receiver refuses a wrong one (the lock is back), then takes the right one
        row(den, R.id.ic_interaction_required).performClick();
        enter("wrong");
        String id = paired("Den");
        service.pick(id);
        // The wrong password leaves the sink in ERROR, still needing a password, and no RTSP
        // request reached the receiver.
        waitFor("refused", () -> sink.getState() == State.ERROR && sink.needsPassword());
        assertTrue(rtsp.getRequests().isEmpty());
        row(den, R.id.ic_interaction_required).performClick();
        enter("secret");
        waitFor("signed in again", () -> service.signedIn().containsKey(id));
        service.pick(id);
        waitFor("accepted", () -> sink.getState() == State.CONNECTED);
        // Going by the assertions on this page, volume 50 shows up as -15 dB.
        assertEquals(Arrays.asList("ANNOUNCE", "SETUP", "RECORD", "SET_PARAMETER volume: -15.000000"), rtsp.getRequests());

        // two tracks in turn with their text and cover, volume in dB, seek, pause, stop
        service.load(id, 0, 0, true, "a", "b");
        // The expected recording is a's PCM followed by b's, each cut to whole 352-frame packets
        // by pcm().
        byte[] a = pcm("a"), b = pcm("b");
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        waitFor("a and b played", () -> rtsp.getRecording().length >= both.length && sink.trackEnded);
        assertArrayEquals(both, rtsp.getRecording());
        assertEquals(Arrays.asList("Tone B", "Test Artist", "Test Tones"), Arrays.asList(rtsp.getTitle(), rtsp.getArtist(), rtsp.getAlbum()));
        assertArrayEquals(Files.readAllBytes(new File(dir, "catalogue/cover.jpg").toPath()), rtsp.getCover());
        service.send(id, "volume 40");
        waitFor("-18 dB", () -> rtsp.getVolume() == -18);
        service.load(id, 0, 0, false, "a", "b");
        waitFor("a loaded", () -> "61".equals(service.state(id).getProperty("track")));
        service.send(id, "seek 1000");
        waitFor("flushed", () -> last(rtsp).startsWith("FLUSH"));
        // Taken while paused after the flush, so the play check below needs new audio beyond this
        // length.
        int played = rtsp.getRecording().length;

        // the speaker's buttons
        assertEquals(204, den.dacp("play"));
        waitFor("playing", () -> rtsp.getRecording().length > played);
        assertEquals(204, den.dacp("pause"));
        assertEquals("2", service.state(id).getProperty("status"));
        assertEquals(204, den.dacp("volumeup"));
        // volumeup moves the volume from -18 dB to -16.5 dB.
        assertEquals(-16.5, rtsp.getVolume(), 1e-6);
        assertEquals(204, den.dacp("setproperty?dmcp.device-volume=-15"));
        // The speaker's -15 dB is stored by the service as volume 50.
        waitFor("the speaker's volume stored", () -> "50".equals(service.state(id).getProperty("volume")));
        assertEquals(204, den.dacp("nextitem"));
        // nextitem moves from track 61 to 62 and leaves the status at 1.
        assertEquals("62", service.state(id).getProperty("track"));
        assertEquals("1", service.state(id).getProperty("status"));

        service.send(id, "pause");
        waitFor("paused", () -> "2".equals(service.state(id).getProperty("status")) && last(rtsp).startsWith("FLUSH"));
        service.send(id, "deselect");
        waitFor("torn down", () -> sink.getState() == State.DISCONNECTED && last(rtsp).equals("TEARDOWN"));
    }

    private static String last(RtspReceiver rtsp) {
        List<String> requests = rtsp.getRequests();
        // An empty string when no request has arrived yet, so startsWith and equals checks work
        // before any request.
        return requests.isEmpty() ? "" : requests.get(requests.size() - 1);
    }

    /** The app's own decoder's PCM of a catalogue track, in whole packets of 352 frames. */
    private byte[] pcm(String track) throws Exception {
        // Decodes with the app's own Ogg decoder, reading in 4096-byte chunks.
        byte[] pcm = CodecTest.readAll(CodecTest.open(Files.readAllBytes(new File(dir, "catalogue/" + track + ".ogg").toPath())), 4096);
        // 1408 bytes are 352 frames of 4 bytes each; e.g. 10000 bytes keep 7 × 1408 = 9856, so a
        // partial last packet is dropped.
        return Arrays.copyOf(pcm, pcm.length / 1408 * 1408);
    }
}
