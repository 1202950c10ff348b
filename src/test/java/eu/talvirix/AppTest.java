/*
 * Drives MainActivity through AppHost the way a user would, then checks the views, stored
 * preferences, notification text and intents that Robolectric recorded. Each test sets the network
 * state and starts the activity with start. It then acts through menu items (select), dialog
 * buttons or list rows (choose). select and choose both idle the host afterwards, so posted work
 * has run before the assertions. tearDown clears SinkRegistry, which is static state, after every
 * test.
 */
package eu.talvirix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import eu.talvirix.activities.DummyActivity;
import eu.talvirix.activities.MainActivity;
import eu.talvirix.remote.AirPlayDeviceEntry;
import eu.talvirix.services.DnsSdService;
import eu.talvirix.services.NotificationService;
import eu.talvirix.sink.SinkRegistry;
import eu.talvirix.trial.R;
import eu.talvirix.util.AudioPrefs;
import eu.talvirix.util.PlaybackQuality;
import eu.talvirix.util.codec.AudioCodec;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** The app started from its manifest, as a person uses it. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Set by start to the controller of the most recently started MainActivity.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        SinkRegistry.removeAll(true);
    }

    private MainActivity start(boolean wifi, boolean internet) {
        // The network is set before the start, so the activity comes up already in that state.
        AppHost.setNetwork(wifi, internet);
        controller = AppHost.start();
        return controller.get();
    }

    private String emptyText(MainActivity activity) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // This text shows which state the list reports: no Wi-Fi, no internet or no sinks.
        return ((TextView) list.getEmptyView()).getText().toString();
    }

    private void select(MainActivity activity, int item) {
        shadowOf(activity).clickMenuItem(item);
        // Idling right after the click lets the caller's checks see what the menu item did.
        AppHost.idle(0);
    }

    @Test
    public void startShowsServicesToolbarAndEmptyListText() {
        MainActivity activity = start(false, false);
        // AppHost.services is keyed by service class, so these checks show that both services were
        // started by the app.
        assertTrue(AppHost.services.containsKey(NotificationService.class));
        assertTrue(AppHost.services.containsKey(DnsSdService.class));
        assertEquals(activity.getString(R.string.app_name),
                ((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(activity.getString(R.string.no_wifi_connected), emptyText(activity));
        // The empty text follows network changes made after start without a restart: first Wi-Fi
        // without internet, then both.
        AppHost.setNetwork(true, false);
        assertEquals(activity.getString(R.string.no_internet_connection), emptyText(activity));
        AppHost.setNetwork(true, true);
        assertEquals(activity.getString(R.string.no_sinks_available), emptyText(activity));
    }

    @Test
    public void trialDialogDismissesOrOpensTheFullVersionsListing() {
        start(true, true);
        // The trial dialog appears at start, so the latest dialog right after start is that
        // dialog.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(AppHost.app().getString(R.string.trial_title), dialog.getTitleView().getText().toString());
        // NEUTRAL starts a store intent whose data ends with id= followed by the full version's
        // package name, and it leaves the dialog open; only POSITIVE closes it.
        dialog.getActionButton(DialogAction.NEUTRAL).performClick();
        Intent store = shadowOf(AppHost.app()).getNextStartedActivity();
        assertTrue(store.getDataString().endsWith("id=" + AppHost.app().getString(R.string.pro_package_name)));
        assertTrue(dialog.isShowing());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void launchButtonOpensTheMusicAppWhenInstalled() {
        // A launcher activity is registered for the music app's package before start, so a
        // launcher intent for that package resolves; this is how the test makes the app count as
        // installed.
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.spotify.music";
        info.activityInfo.name = "Main";
        shadowOf(AppHost.app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.spotify.music"), info);
        MainActivity activity = start(true, true);
        activity.findViewById(R.id.action_launch_spotify).performClick();
        assertEquals("com.spotify.music", shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void aboutShowsPlainLinksAndMailsTheLogcatOnceStorageIsAllowed() {
        MainActivity activity = start(true, true);
        select(activity, R.id.action_about);
        MaterialDialog about = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The credits text must carry links, and the first link must be a subclass of URLSpan
        // rather than URLSpan itself.
        Spanned credits = (Spanned) ((TextView) about.getCustomView().findViewById(R.id.text_credits)).getText();
        URLSpan[] links = credits.getSpans(0, credits.length(), URLSpan.class);
        assertTrue(links.length > 0);
        assertFalse(links[0].getClass() == URLSpan.class);

        View button = about.getCustomView().findViewById(R.id.button_logcat);
        button.performClick();
        // The activity asks for storage access under request code 112, the same code the result is
        // delivered under below.
        assertEquals(112, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The denial is handed straight to the activity, which answers with a toast containing
        // "not allowed".
        activity.onRequestPermissionsResult(112, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowToast.getTextOfLatestToast().contains("not allowed"));
        // only the permission request was started
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(AppHost.app()).getNextStartedActivity().getAction());

        // Once the permission is granted, the same click starts a chooser that wraps a
        // message/rfc822 mail whose stream extra points at the log file.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        button.performClick();
        Intent chooser = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        android.net.Uri stream = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        File log = new File(stream.getPath());
        // The file can still be empty when the chooser starts, so the test polls for up to 5 s,
        // idling 100 ms at a time, until the file has content.
        long end = System.currentTimeMillis() + 5000;
        while (log.length() == 0 && System.currentTimeMillis() < end) {
            AppHost.idle(100);
        }
        assertTrue(log.length() > 0);
    }

    @Test
    public void qualityAndCodecChoicesAreStored() {
        MainActivity activity = start(true, true);
        select(activity, R.id.action_select_quality);
        MaterialDialog quality = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The quality list preselects the stored quality's ordinal; the codec list below
        // preselects WAV, the stored DLNA codec at that point.
        assertEquals(AudioPrefs.getPlaybackQuality().ordinal(), quality.getSelectedIndex());
        choose(quality, PlaybackQuality.EXTREME.ordinal());
        assertEquals(PlaybackQuality.EXTREME, AudioPrefs.getPlaybackQuality());

        select(activity, R.id.action_select_dlna_codec);
        MaterialDialog codec = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(AudioCodec.WAV.ordinal(), codec.getSelectedIndex());
        choose(codec, AudioCodec.OGG.ordinal());
        assertEquals(AudioCodec.OGG, AudioPrefs.getDlnaCodec());
    }

    /** Taps a row of a single-choice list, as a person does. */
    private void choose(MaterialDialog dialog, int index) {
        // The list is measured and laid out by hand at 480 px wide and at most 2000 px tall.
        // findViewHolderForAdapterPosition returns null for rows that have not been laid out.
        android.support.v7.widget.RecyclerView list = dialog.getRecyclerView();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, 2000);
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
        AppHost.idle(0);
    }

    @Test
    public void storedQualityNameIsReadBack() {
        // The app is started only to put its application and preferences in place.
        AppHost.start();
        // The preference holds the enum constant's name under the key playbackQuality, and
        // getPlaybackQuality maps "HIGH" back to PlaybackQuality.HIGH.
        TalviRixApplication.getPreferences().edit().putString("playbackQuality", "HIGH").commit();
        assertEquals(PlaybackQuality.HIGH, AudioPrefs.getPlaybackQuality());
    }

    @Test
    public void notificationFollowsStateAndLocksFollowSinks() {
        start(false, false);
        // After each network or registry change the test idles 300 ms before reading the
        // notification.
        AppHost.idle(300);
        assertEquals(text(R.string.notification_title_no_wifi, R.string.notification_text_no_wifi), AppHost.notificationText());
        AppHost.setNetwork(true, false);
        AppHost.idle(300);
        assertEquals(text(R.string.notification_title_no_internet, R.string.notification_text_no_internet), AppHost.notificationText());
        AppHost.setNetwork(true, true);
        AppHost.idle(300);
        assertEquals(text(R.string.notification_title_no_sinks, R.string.notification_text_no_sinks), AppHost.notificationText());

        SinkRegistry.addSink(new AirPlayDeviceEntry("Kitchen", "kitchen-1"));
        AppHost.idle(300);
        assertEquals(text(R.string.notification_title_with_sinks, R.string.notification_text_with_sinks), AppHost.notificationText());
        // The latest wake lock is held while a sink is listed and released once the registry is
        // empty again.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        SinkRegistry.removeAll(true);
        AppHost.idle(300);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Calling onTaskRemoved on the running NotificationService must start DummyActivity.
        AppHost.services.get(NotificationService.class).onTaskRemoved(new Intent());
        assertEquals(DummyActivity.class.getName(), shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());
    }

    private String text(int title, int text) {
        // Builds the form notificationText returns, the title and the text joined by ": ".
        return AppHost.app().getString(title) + ": " + AppHost.app().getString(text);
    }

    @Test
    public void closeRemovesSinksStopsServicesAndEndsTheProcess() {
        MainActivity activity = start(true, true);
        SinkRegistry.addSink(new AirPlayDeviceEntry("Kitchen", "kitchen-2"));
        // Clearing earlier kills first means only a kill caused by this test's close counts.
        ShadowProcess.clearKilledProcesses();
        select(activity, R.id.action_close);
        long end = System.currentTimeMillis() + 5000;
        // The process is killed some time after the menu click, so the test polls for up to 5 s in
        // 100 ms idles.
        while (!ShadowProcess.wasKilled(Process.myPid()) && System.currentTimeMillis() < end) {
            AppHost.idle(100);
        }
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(SinkRegistry.getSinks().isEmpty());
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(AppHost.services.get(NotificationService.class)).isStoppedBySelf());
        // Only that some service was stopped through the context is checked, not which one.
        Intent stopped = shadowOf(AppHost.app()).getNextStoppedService();
        assertNotNull(stopped);
    }
}
