package eu.talvirix.rating;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.util.Date;

/**
 * Class to manage the rate dialog.
 *
 * The minimum targets for showing the rate dialog are set with {@link #setMinDaysSinceInstall},
 * {@link #setMinLaunches} and {@link #setMaxDismissals}.
 *
 * The minimum number of launches to show the prompt defaults to 10 times.
 * The minimum days since installation to show the prompt default to 10 days.
 * The minimum days since the first use to show the prompt default to 1 day.
 *
 * To get notified about button clicks, set a {@link RateListener}
 * which is fired when a dialog button is pressed.
 */
public class Playback {

    private static Playback instance;

    private int minDaysSinceInstall = 10;
    private int minLaunches = 10;
    private int minDaysSinceFirstUse = 1;
    /**
     * -1 disables the dismiss limit; see isDismissLimitReached.
     */
    private int maxDismissals = -1;
    private View customView;
    private RateListener listener;
    // whether the dialog offers the "later" button
    private boolean showCancelButton = true;
    // when set, the prompt is allowed regardless of the other conditions
    private boolean alwaysShow = false;
    private Context appContext;

    private Playback(Context context) {
        // Only the application context is kept, so the singleton never holds an Activity.
        appContext = context.getApplicationContext();
    }

    /**
     * The first caller's context fixes the instance, and context arguments on later calls are
     * ignored.
     */
    public static Playback getInstance(Context context){
        if(instance == null){
            synchronized (Playback.class){
                if(instance == null){
                    instance = new Playback(context);
                }
            }
        }
        return instance;
    }

    /**
     * Set up the minimum launch times. The default is 10 times.
     *
     * @param launches - minimum launch times to show prompt.
     */
    public Playback setMinLaunches(int launches) {
        minLaunches = launches;
        return this;
    }

    /**
     * Set up the minimum days after installation to show the prompt.
     * By default is 10 days. The application has to been installed for this duration to
     * show the prompt.
     *
     * @param days - minimum days from installed date to show prompt.
     */
    public Playback setMinDaysSinceInstall(int days) {
        minDaysSinceInstall = days;
        return this;
    }

    /**
     * Set up the limit for the dismiss counter; -1 disables it.
     *
     * @param maxDismissals - limit for the dismiss counter.
     */
    public Playback setMaxDismissals(int maxDismissals) {
        this.maxDismissals = maxDismissals;
        return this;
    }

    /**
     * A listener for knowing when the dialog button has been clicked
     */
    public Playback setListener(RateListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Call this API when the launcher activity is launched.
     */
    public void recordLaunch() {
        // The install date is recorded on first launch before the count is raised, so launch 1
        // already has a date.
        if(RatePreferences.isFirstLaunch(appContext)){
            RatePreferences.recordInstall(appContext);
        }

        int launchCount = RatePreferences.getLaunchCount(appContext) + 1;
        RatePreferences.setLaunchCount(appContext, launchCount);
    }

    /**
     * Determines if the prompt may be shown right away. If not, the dismiss counter is incremented.
     *
     * @param context a context
     * @return true if the prompt is always shown or the dismiss limit has been reached, false otherwise
     */
    public static boolean tryShow(Context context) {
        // This reads instance directly, so getInstance must have been called first. Each call that
        // returns false adds one to the dismiss count.
        boolean shouldShow = instance.alwaysShow || instance.isDismissLimitReached();
        if (!shouldShow) {
            int dismissCount = RatePreferences.getDismissCount(context) + 1;
            RatePreferences.setDismissCount(context, dismissCount);
        }
        return shouldShow;
    }

    /**
     * This shows a rate dialog
     */
    public void show(Activity parent) {
        // This shows the dialog without checking any condition; callers check shouldShow first.
        RateDialog.createDialog(parent, showCancelButton, listener, customView).show();
    }

    /**
     * Check if the dismiss counter exceeds its limit.
     *
     * @return {@code true} if a limit is set and the counter exceeds it; {@code false} otherwise
     */
    public boolean isDismissLimitReached() {
        // The comparison is strictly greater: with a limit of 10, this becomes true only at a
        // count of 11.
        return maxDismissals != -1 && RatePreferences.getDismissCount(appContext) > maxDismissals;
    }

    /**
     * Check if app parameters match all criteria to show dialog.
     *
     * @return True is app parameters match all criteria to show dialog, otherwise return false.
     */
    public boolean shouldShow() {
        // Every condition must hold. Reaching the dismiss limit is required here, not a cap, unless
        // it is disabled (-1). With MainActivity's settings that means at least 10 launches, 10 days
        // since install, 1 day since first use, and more than 10 dismissals.
        return instance.alwaysShow || (
                        RatePreferences.isShowAllowed(appContext) && hasEnoughLaunches() && isInstalledLongEnough() &&
                                isFirstUseLongEnough() && (maxDismissals == -1 || isDismissLimitReached()));
    }

    //Check if app was launched minLaunches times or more.
    private boolean hasEnoughLaunches() {
        return RatePreferences.getLaunchCount(appContext) >= minLaunches;
    }

    //Check if app was installed for minDaysSinceInstall days or more.
    private boolean isInstalledLongEnough() {
        return isOlderThanDays(RatePreferences.getInstallDate(appContext), minDaysSinceInstall);
    }

    //Check if app was used for minDaysSinceFirstUse days or more.
    private boolean isFirstUseLongEnough() {
        return isOlderThanDays(RatePreferences.getFirstUseDate(appContext), minDaysSinceFirstUse);
    }

    //Compare if a given timestamp is "days" days older than the current one.
    private boolean isOlderThanDays(long timestamp, int days) {
        long diff = new Date().getTime() - timestamp;
        return diff >= days * 24L * 60 * 60 * 1000;
    }

}
