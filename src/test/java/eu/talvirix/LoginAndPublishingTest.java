/*
 * Runs the app against MusicService, which is started on a free port before each test and reached
 * through the talvirix.service property. The tests check what the service sees: the devices it
 * finds on the LAN and those signed in. logIn opens the force login dialog through the menu,
 * checks the rule that enables the button and the show-password toggle, then submits the form.
 * waitFor polls a condition in 200 ms idles for up to 20 s. publishedAsListed compares the
 * registry's sinks, by alias and session id, with the found and signed-in devices. After each test
 * the registry is cleared and the service stopped.
 */
package eu.talvirix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import eu.talvirix.activities.MainActivity;
import eu.talvirix.discovery.DlnaDiscovery;
import eu.talvirix.remote.AirPlayDeviceEntry;
import eu.talvirix.remote2.Session;
import eu.talvirix.sink.Sink;
import eu.talvirix.sink.SinkRegistry;
import eu.talvirix.standin.DlnaRenderer;
import eu.talvirix.standin.MusicService;
import eu.talvirix.trial.R;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.types.UDN;
import org.jupnp.registry.Registry;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Force login and publishing: the app started from its manifest, the music service stand-in as the service and controller. */
@RunWith(RobolectricTestRunner.class)
public class LoginAndPublishingTest {
    private MusicService service;

    @Before
    public void startService() throws Exception {
        File dir = new File(getClass().getResource("/musicservice").toURI());
        service = MusicService.start(0, new File(dir, "accounts.properties"), new File(dir, "catalogue"));
        System.setProperty("talvirix.service", "http://127.0.0.1:" + service.getListeningPort());
        // Both Wi-Fi and internet are on before any test here starts the app.
        AppHost.setNetwork(true, true);
    }

    @After
    public void stopService() {
        SinkRegistry.removeAll(true);
        service.stop();
    }

    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The condition is checked before the deadline on every pass, so a condition that turns
        // true on the last poll still passes.
        for (long end = System.currentTimeMillis() + 20000; !condition.call(); AppHost.idle(200)) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
        }
    }

    /** Fills the Force login dialog as a person does and presses Log in. */
    private void logIn(MainActivity activity, String user, String password) {
        shadowOf(activity).clickMenuItem(R.id.action_force_login);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        View login = dialog.getActionButton(DialogAction.POSITIVE);
        EditText pw = (EditText) dialog.getCustomView().findViewById(R.id.password);
        // The three checks show that Log in is enabled only once both the username and the
        // password are filled in.
        assertFalse(login.isEnabled());
        ((EditText) dialog.getCustomView().findViewById(R.id.username)).setText(user);
        assertFalse(login.isEnabled());
        pw.setText(password);
        assertTrue(login.isEnabled());
        assertTrue(pw.getTransformationMethod() instanceof PasswordTransformationMethod);
        View show = dialog.getCustomView().findViewById(R.id.showPassword);
        // Each tap on the toggle switches between no transformation, which shows the password in
        // plain text, and the password mask.
        show.performClick();
        assertNull(pw.getTransformationMethod());
        show.performClick();
        assertTrue(pw.getTransformationMethod() instanceof PasswordTransformationMethod);
        login.performClick();
    }

    @Test
    public void forceLoginLogsEverySinkInAndToastsTheOutcome() throws Exception {
        MainActivity activity = AppHost.start().get();
        // With two sinks, one login attempt yields two toasts, one per sink.
        SinkRegistry.addSink(new AirPlayDeviceEntry("kitchen", "Kitchen"));
        SinkRegistry.addSink(new AirPlayDeviceEntry("hall", "Hall"));
        logIn(activity, "alice", "wrong");
        // The wrong password must toast the service's "Bad credentials" failure twice and sign
        // nothing in.
        waitFor("two failure toasts", new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.shownToastCount() == 2
                        && AppHost.app().getString(R.string.force_login_failure, "Bad credentials").equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertTrue(service.signedIn().isEmpty());

        logIn(activity, "alice", "secret");
        // The second attempt adds two success toasts, four in all, with both sinks signed in.
        waitFor("both sinks signed in", new Callable<Boolean>() {
            public Boolean call() {
                return service.signedIn().size() == 2 && ShadowToast.shownToastCount() == 4
                        && AppHost.app().getString(R.string.force_login_success).equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void sinkIsPublishedPairedLoggedInAgainAtTheNextStartAndUnpublished() throws Exception {
        AppHost.start();
        SinkRegistry.addSink(new AirPlayDeviceEntry("kitchen", "Kitchen"));
        // A one-element array lets the anonymous Callable hand back the id it finds.
        final String[] id = new String[1];
        waitFor("the device on the LAN", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                for (Map.Entry<String, String> device : service.findDevices(1000).entrySet()) {
                    // The published name begins with the sink's alias followed by the prefix this
                    // kind of sink gets.
                    if (device.getValue().startsWith("Kitchen (AirPlay via ")) {
                        id[0] = device.getKey();
                    }
                }
                return id[0] != null;
            }
        });
        // Pairing signs the device in with the given account.
        assertTrue(service.pair(id[0], "alice", "secret"));
        assertTrue(service.signedIn().containsKey(id[0]));

        // Removing the sink must both sign it out and take it off the LAN; the wait needs both.
        SinkRegistry.removeSink("kitchen", true);
        waitFor("the device to leave", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return service.signedIn().isEmpty() && !service.findDevices(1000).containsKey(id[0]);
            }
        });

        // The second start signs the sink in without a new pairing, which shows that the
        // credentials stored at pairing are reused; exactly one sign-in must exist afterwards.
        AppHost.start();
        SinkRegistry.addSink(new AirPlayDeviceEntry("kitchen", "Kitchen"));
        waitFor("the stored credentials' sign-in", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return service.signedIn().containsKey(id[0]) && service.findDevices(1000).containsKey(id[0]);
            }
        });
        assertEquals(1, service.signedIn().size());
    }

    /** The aliases in the names the controller sees, e.g. "Hall" of "Hall (DLNA via …)", sorted. */
    private static List<String> aliases(Collection<String> names) {
        List<String> aliases = new ArrayList<String>();
        for (String name : names) {
            aliases.add(name.substring(0, name.indexOf(" (")));
        }
        // Only the found names are sorted, so the comparison in publishedAsListed holds only when
        // getSinks returns the sinks in alias order.
        Collections.sort(aliases);
        return aliases;
    }

    private static String sessionId(Sink sink) {
        // Reads the sink's private connection field by reflection; the Session's id is the key the
        // service lists the device under.
        return ((Session) ReflectionHelpers.getField(sink, "connection")).getId();
    }

    /**
     * Whether the controller finds each listed sink once under its session id, signed in, and
     * nothing else, and no removed sink is signed in.
     */
    private boolean publishedAsListed(List<Sink> added) throws Exception {
        for (Sink sink : added) {
            Session session = ReflectionHelpers.getField(sink, "connection");
            // A sink must be signed in exactly when it is still the registry's sink for its device
            // id, so a replaced or removed sink must have no user.
            if ((session.getUser() != null) != (SinkRegistry.getSink(sink.getDeviceId()) == sink)) {
                return false;
            }
        }
        List<String> listed = new ArrayList<String>();
        Set<String> ids = new HashSet<String>();
        for (Sink sink : SinkRegistry.getSinks()) {
            listed.add(sink.toString());
            ids.add(sessionId(sink));
        }
        Map<String, String> found = service.findDevices(1000);
        Map<String, String> signedIn = service.signedIn();
        // Aliases and ids must match both the found and the signed-in maps exactly, so a duplicate
        // or leftover publication fails the check.
        return listed.equals(aliases(found.values())) && listed.equals(aliases(signedIn.values()))
                && ids.equals(found.keySet()) && ids.equals(signedIn.keySet());
    }

    @Test
    public void discoveryRestartedWhilePublishingLeavesEachListedSinkPublishedOnce() throws Exception {
        // every sink that the registry is given
        List<Sink> added = new CopyOnWriteArrayList<Sink>();
        // Swaps the registry's static map for one that records each put, so sinks that were later
        // removed or replaced can still be checked; finally puts back a plain empty map.
        ReflectionHelpers.setStaticField(SinkRegistry.class, "sinks", new ConcurrentHashMap<String, Sink>() {
            @Override
            public Sink put(String id, Sink sink) {
                added.add(sink);
                return super.put(id, sink);
            }
        });
        DlnaRenderer hall = DlnaRenderer.start("Hall", "Box", false);
        DlnaRenderer den = DlnaRenderer.start("Den", "Box", false);
        // the service answers again when it is let go, also if the test fails before that
        CountDownLatch open = new CountDownLatch(1);
        try {
            // Starting with the network off and then turning it on makes the app see the network
            // arrive.
            AppHost.setNetwork(false, false);
            AppHost.start();
            AppHost.setNetwork(true, true);
            waitFor("both published", () -> service.findDevices(1000).size() == 2);
            // Every found device is paired, so both are signed in before the first check.
            for (String id : service.findDevices(1000).keySet()) {
                assertTrue(service.pair(id, "alice", "secret"));
            }
            assertTrue(publishedAsListed(added));

            // Hall leaves and comes back twice, the second time while the service holds back the
            // requests it gets: a sink is removed while its publish is under way (signing in), and
            // its successor is added before its unpublish comes
            Registry registry = DlnaDiscovery.getUpnpService().getRegistry();
            // The true argument asks the registry for root devices only.
            RemoteDevice device = registry.getRemoteDevice(new UDN(hall.getUdn()), true);
            for (int i = 0; i < 2; i++) {
                Sink gone = SinkRegistry.getSink(hall.getUdn());
                registry.removeDevice(device);
                // The wait ends once the sink for hall's UDN is no longer the old object, whether
                // it is null or a new one.
                waitFor("hall removed", () -> SinkRegistry.getSink(hall.getUdn()) != gone);
                if (i == 0) {
                    // connections open until now are closed, so each request comes anew and waits
                    NanoHTTPD.AsyncRunner running = ReflectionHelpers.getField(service, "asyncRunner");
                    // The replacement runner blocks the thread that calls exec, which in NanoHTTPD
                    // is the thread accepting connections, until open is counted down. An
                    // interrupt ends the wait early and the handler runs anyway.
                    service.setAsyncRunner(new NanoHTTPD.DefaultAsyncRunner() {
                        @Override
                        public void exec(NanoHTTPD.ClientHandler handler) {
                            try {
                                open.await();
                            } catch (InterruptedException ignored) {
                            }
                            super.exec(handler);
                        }
                    });
                    running.closeAll();
                }
                registry.addDevice(device);
                waitFor("hall back", () -> SinkRegistry.getSink(hall.getUdn()) != null);
                // Half a second lets the re-added sink begin publishing before the next round or
                // the hold.
                AppHost.idle(500);
            }
            // the responder takes about 2 s to give up a name: by then each registration asked
            // for has been made, and after the service answers again, so has each giving up
            AppHost.idle(2500);
            // Counting down releases the held requests; after a further 3 s idle, hall must be
            // published and signed in exactly once under the current sink's session id.
            open.countDown();
            AppHost.idle(3000);
            waitFor("hall published once under its session id", () -> publishedAsListed(added));

            // Wi-Fi coming back: its receiver and the internet's each restart discovery
            Sink before = SinkRegistry.getSink(hall.getUdn());
            // Both broadcasts are sent together; the wait needs two sinks, a new hall sink and
            // each sink published once.
            AppHost.app().sendBroadcast(new Intent("eu.talvirix.BROADCAST_ACTION_WIFI_STATE_CHANGED"));
            AppHost.app().sendBroadcast(new Intent("eu.talvirix.BROADCAST_ACTION_INTERNET_STATE_CHANGED"));
            AppHost.idle(0);
            waitFor("listed anew, each published once and signed in", () -> SinkRegistry.getSinks().size() == 2
                    && SinkRegistry.getSink(hall.getUdn()) != before && publishedAsListed(added));
            // With the network off, every sink ever added must be signed out and nothing may be
            // found or listed.
            AppHost.setNetwork(false, false);
            waitFor("none listed, published or signed in", () -> SinkRegistry.getSinks().isEmpty() && publishedAsListed(added));
        } finally {
            open.countDown();
            hall.stop();
            den.stop();
            // An ordinary empty map is put back so later tests no longer record into added.
            ReflectionHelpers.setStaticField(SinkRegistry.class, "sinks", new ConcurrentHashMap<String, Sink>());
        }
    }
}
