/*
 * Reads and writes the rate prompt's install and first-use times, launch and dismiss counts and
 * show flag in a private preferences file. Every write uses apply: the value is visible to reads
 * at once, while the disk write happens later.
 */
package eu.talvirix.rating;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The rate prompt's counters and dates, kept in their own SharedPreferences file.
 */
final class RatePreferences {
    /**
     * Renaming this file or any key below would drop the stored values, and the next start would
     * count as a first launch.
     */
    private static final String PREF_FILE = "rate_prompt";
    /**
     * Serves as the first-launch marker and the start of the wait; recordRemindLater overwrites
     * it, while FIRST_USE_DATE keeps the first time.
     */
    private static final String INSTALL_DATE = "install_date";
    private static final String FIRST_USE_DATE = "first_use_date";
    private static final String LAUNCH_COUNT = "launch_count";
    private static final String DISMISS_COUNT = "dismiss_count";
    private static final String SHOW_ALLOWED = "show_allowed";

    private RatePreferences() {
    }

    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    }

    static boolean isFirstLaunch(Context context) {
        return !get(context).contains(INSTALL_DATE);
    }

    /**
     * Both dates get the same instant, so they differ only after a remind-later.
     */
    static void recordInstall(Context context) {
        long now = System.currentTimeMillis();
        get(context).edit().putLong(INSTALL_DATE, now).putLong(FIRST_USE_DATE, now).apply();
    }

    static long getInstallDate(Context context) {
        // Gives 0 (the epoch) before recordInstall has run.
        return get(context).getLong(INSTALL_DATE, 0);
    }

    static long getFirstUseDate(Context context) {
        return get(context).getLong(FIRST_USE_DATE, 0);
    }

    static int getLaunchCount(Context context) {
        return get(context).getInt(LAUNCH_COUNT, 0);
    }

    /**
     * Stores the count it is given; the caller reads, increments and writes it back.
     */
    static void setLaunchCount(Context context, int count) {
        get(context).edit().putInt(LAUNCH_COUNT, count).apply();
    }

    static int getDismissCount(Context context) {
        return get(context).getInt(DISMISS_COUNT, 0);
    }

    static void setDismissCount(Context context, int count) {
        get(context).edit().putInt(DISMISS_COUNT, count).apply();
    }

    static boolean isShowAllowed(Context context) {
        // Defaults to true, so the prompt is allowed until setShowAllowed(false) is called.
        return get(context).getBoolean(SHOW_ALLOWED, true);
    }

    static void setShowAllowed(Context context, boolean allowed) {
        get(context).edit().putBoolean(SHOW_ALLOWED, allowed).apply();
    }

    /**
     * "Later" restarts the wait from now.
     */
    static void recordRemindLater(Context context) {
        get(context).edit().putLong(INSTALL_DATE, System.currentTimeMillis()).apply();
    }
}
