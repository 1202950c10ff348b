/*
 * Drives the trial build's rate prompt, made of Playback, RatePreferences and RateDialog, and
 * LicenseReceiver under Robolectric. Before and after each test, freshProcess nulls the static
 * Playback instance and the static licensed value, so each test starts as a new process would.
 * Counters and dates live in the "rate_prompt" SharedPreferences, and the tests edit these
 * directly to move dates back. After each button click, the tests idle AppHost so that posted work
 * runs before preferences, dialogs and started activities are checked.
 */
package eu.talvirix.rating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import eu.talvirix.AppHost;
import eu.talvirix.LicenseReceiver;
import eu.talvirix.activities.MainActivity;
import eu.talvirix.trial.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The rate prompt behind the trial check, and the licence status. */
@RunWith(RobolectricTestRunner.class)
public class RatingLicenceTest {

    /**
     * Both annotations apply, so the static state is reset before a test runs and again after it
     * ends.
     */
    @Before
    @After
    public void freshProcess() throws Exception {
        // the prompt and the licence status live as long as the process: a new one starts here
        java.lang.reflect.Field[] fields = {Playback.class.getDeclaredField("instance"), LicenseReceiver.class.getDeclaredField("licensed")};
        for (java.lang.reflect.Field field : fields) {
            field.setAccessible(true);
            // set(null, …) works only on static fields, and the value null works only because both
            // fields have object types.
            field.set(null, null);
        }
    }

    @Test
    public void trialCountsNothingAndHidesTheRateItem() {
        MainActivity activity = AppHost.start().get();
        Context context = AppHost.app();
        // Starting the trial app records no launch: the count stays 0 and the first launch is
        // still pending.
        assertEquals(0, RatePreferences.getLaunchCount(context));
        assertTrue(RatePreferences.isFirstLaunch(context));
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.action_rate).isVisible());
    }

    @Test
    public void launchesAndStopsAreCountedUntilThePromptIsDue() {
        Context context = AppHost.app();
        // The setters return the Playback, so they can be chained: two launches, no waiting days,
        // and a dismissal limit of 1.
        Playback playback = Playback.getInstance(context).setMinLaunches(2).setMinDaysSinceInstall(0).setMaxDismissals(1);
        playback.recordLaunch();
        assertFalse(RatePreferences.isFirstLaunch(context));
        playback.recordLaunch();
        assertEquals(2, RatePreferences.getLaunchCount(context));
        // not due: each stop counts, and the limit is passed only above 1
        assertFalse(Playback.tryShow(context));
        assertFalse(Playback.tryShow(context));
        assertEquals(2, RatePreferences.getDismissCount(context));
        assertTrue(Playback.tryShow(context));
        // the first use must lie a day back
        assertFalse(playback.shouldShow());
        // Moving first_use_date far back satisfies the rule that the first use lies at least a day
        // back.
        context.getSharedPreferences("rate_prompt", 0).edit().putLong("first_use_date", 0).commit();
        assertTrue(playback.shouldShow());
        // installed today: 30 days are not over yet
        assertFalse(playback.setMinDaysSinceInstall(30).shouldShow());
    }

    @Test
    public void rateDialogButtonsSetWhatTheySet() {
        MainActivity activity = AppHost.start().get();
        final List<Integer> clicks = new ArrayList<Integer>();
        RateListener listener = new RateListener() {
            @Override
            public void onButtonClicked(int which) {
                clicks.add(which);
            }
        };
        RatePreferences.setLaunchCount(activity, 1);
        RatePreferences.recordInstall(activity);
        // install_date is forced to 5, so a reset to the current time shows up as a larger value.
        activity.getSharedPreferences("rate_prompt", 0).edit().putLong("install_date", 5).commit();
        AlertDialog dialog = (AlertDialog) RateDialog.createDialog(activity, true, listener, null);
        // The neutral button renews the install date and leaves the prompt allowed.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppHost.idle(0);
        assertTrue(RatePreferences.getInstallDate(activity) > 5);
        assertTrue(RatePreferences.isShowAllowed(activity));

        // no store app: the prompt stays allowed and a dialog says so
        shadowOf(AppHost.app()).checkActivities(true);
        dialog = (AlertDialog) RateDialog.createDialog(activity, true, listener, null);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(0);
        assertTrue(RatePreferences.isShowAllowed(activity));
        assertEquals(AppHost.app().getString(R.string.dialog_activity_not_found_title),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
        // Checking is turned off again, so the next start is recorded instead of failing.
        shadowOf(AppHost.app()).checkActivities(false);

        dialog = (AlertDialog) RateDialog.createDialog(activity, true, listener, null);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(0);
        // The store intent opens the market details page for this package, and after that the
        // prompt is no longer allowed.
        assertEquals("market://details?id=" + activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(RatePreferences.isShowAllowed(activity));

        RatePreferences.setShowAllowed(activity, true);
        dialog = (AlertDialog) RateDialog.createDialog(activity, false, listener, null);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle(0);
        // The negative button also disallows the prompt; the prompt was allowed again just before.
        assertFalse(RatePreferences.isShowAllowed(activity));
        // Four buttons were pressed, but the listener saw only three of the presses.
        assertEquals(3, clicks.size());
    }

    @Test
    public void refusedLicenceShowsTheLicenceDialog() {
        MainActivity activity = AppHost.start().get();
        // the trial asks for no status
        assertNull(LicenseReceiver.getLicensed());
        // Once this broadcast arrives, the status becomes FALSE and the licence dialog is shown.
        AppHost.app().sendBroadcast(new Intent("eu.talvirix.BROADCAST_ACTION_UPDATE_LICENSE_STATUS"));
        AppHost.idle(0);
        assertEquals(Boolean.FALSE, LicenseReceiver.getLicensed());
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.license_invalid_title), dialog.getTitleView().getText().toString());

        dialog.getActionButton(DialogAction.NEUTRAL).performClick();
        Intent chooser = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The neutral button opens a chooser, and the dialog stays open.
        assertTrue(dialog.isShowing());

        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        AppHost.idle(0);
        // The positive button closes the dialog and asks for the status again.
        assertFalse(dialog.isShowing());
        // the retry asked again and was refused again
        MaterialDialog again = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(again != dialog && again.isShowing());

        again.getActionButton(DialogAction.NEGATIVE).performClick();
        // The negative button finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
