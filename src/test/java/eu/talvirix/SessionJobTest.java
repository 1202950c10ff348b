package eu.talvirix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import eu.talvirix.activities.MainActivity;
import eu.talvirix.remote.AirPlayDeviceEntry;
import eu.talvirix.sink.SinkRegistry;
import eu.talvirix.standin.MusicService;
import eu.talvirix.trial.R;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5 (force login) and 13 (publishing): the app started from its manifest, the music service stand-in as the service and controller. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobTest {
    private MusicService service;

    @Before
    public void startService() throws Exception {
        File dir = new File(getClass().getResource("/musicservice").toURI());
        service = MusicService.start(0, new File(dir, "accounts.properties"), new File(dir, "catalogue"));
        System.setProperty("talvirix.service", "http://127.0.0.1:" + service.getListeningPort());
        AppHost.setNetwork(true, true);
    }

    @After
    public void stopService() {
        SinkRegistry.removeAll(true);
        service.stop();
    }

    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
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
        assertFalse(login.isEnabled());
        ((EditText) dialog.getCustomView().findViewById(R.id.username)).setText(user);
        assertFalse(login.isEnabled());
        pw.setText(password);
        assertTrue(login.isEnabled());
        assertTrue(pw.getTransformationMethod() instanceof PasswordTransformationMethod);
        View show = dialog.getCustomView().findViewById(R.id.showPassword);
        show.performClick();
        assertNull(pw.getTransformationMethod());
        show.performClick();
        assertTrue(pw.getTransformationMethod() instanceof PasswordTransformationMethod);
        login.performClick();
    }

    @Test
    public void forceLoginLogsEverySinkInAndToastsTheOutcome() throws Exception {
        MainActivity activity = AppHost.start().get();
        SinkRegistry.addSink(new AirPlayDeviceEntry("kitchen", "Kitchen"));
        SinkRegistry.addSink(new AirPlayDeviceEntry("hall", "Hall"));
        logIn(activity, "alice", "wrong");
        waitFor("two failure toasts", new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.shownToastCount() == 2
                        && AppHost.app().getString(R.string.force_login_failure, "Bad credentials").equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertTrue(service.signedIn().isEmpty());

        logIn(activity, "alice", "secret");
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
        final String[] id = new String[1];
        waitFor("the device on the LAN", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                for (Map.Entry<String, String> device : service.findDevices(1000).entrySet()) {
                    if (device.getValue().startsWith("Kitchen (AirPlay via ")) {
                        id[0] = device.getKey();
                    }
                }
                return id[0] != null;
            }
        });
        assertTrue(service.pair(id[0], "alice", "secret"));
        assertTrue(service.signedIn().containsKey(id[0]));

        SinkRegistry.removeSink("kitchen", true);
        waitFor("the device to leave", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return service.signedIn().isEmpty() && !service.findDevices(1000).containsKey(id[0]);
            }
        });

        AppHost.start();
        SinkRegistry.addSink(new AirPlayDeviceEntry("kitchen", "Kitchen"));
        waitFor("the stored credentials' sign-in", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return service.signedIn().containsKey(id[0]) && service.findDevices(1000).containsKey(id[0]);
            }
        });
        assertEquals(1, service.signedIn().size());
    }
}
