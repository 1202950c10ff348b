/*
 * Runs the app under Robolectric for a number of seconds and prints a text snapshot of its screen
 * each time the snapshot changes. run switches Wi-Fi and internet on, starts MainActivity through
 * AppHost and polls until a wall-clock deadline. Each pass idles the host for 500 ms, builds the
 * snapshot with screen and prints it with a timestamp only if it differs from the last one. screen
 * reads the toolbar title, the list's empty text or its speaker rows, the latest dialog if it is
 * still showing, and AppHost's notification text.
 */
package eu.talvirix;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import eu.talvirix.activities.MainActivity;
import eu.talvirix.sink.Sink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (see README): runs the app in its host for -Drun.seconds and prints what the
 * screen and the notification show whenever it changes. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    @Test
    public void run() {
        // Long.getLong falls back to 30 when the property is missing or cannot be parsed as a
        // long.
        long seconds = Long.getLong("run.seconds", 30);
        AppHost.setNetwork(true, true);
        MainActivity activity = AppHost.start().get();
        String last = "";
        // For example, the default of 30 seconds puts the deadline 30000 ms after now.
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            AppHost.idle(500);
            String now = screen(activity);
            // last starts empty and a snapshot always holds at least the toolbar and notification
            // lines, so the first snapshot is always printed.
            if (!now.equals(last)) {
                System.out.println("---- " + new java.util.Date() + "\n" + now);
                last = now;
            }
        }
    }

    private static String screen(MainActivity activity) {
        StringBuilder out = new StringBuilder();
        out.append("[toolbar] ").append(activity.getSupportActionBar().getTitle()).append('\n');
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // The cast assumes the list's empty view is a TextView.
        if (list.getAdapter() == null || list.getAdapter().isEmpty()) {
            out.append("[list empty] ").append(((TextView) list.getEmptyView()).getText()).append('\n');
        }
        // Checking for a null adapter in the loop condition skips the rows when there is no
        // adapter.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Sink sink = (Sink) list.getAdapter().getItem(i);
            out.append("[speaker] ").append(sink.getAlias()).append(" (").append(sink.getSinkType())
                    .append(", ").append(sink.getState()).append(sink.needsPassword() ? ", password needed" : "")
                    .append(sink.needsPairing() ? ", pairing needed" : "").append(")\n");
        }
        // The latest dialog may have been dismissed since it was created, so it is printed only
        // while it is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof MaterialDialog && dialog.isShowing()) {
            MaterialDialog md = (MaterialDialog) dialog;
            // Not every dialog has a content view, so a null one prints as an empty string.
            out.append("[dialog] ").append(md.getTitleView().getText()).append(": ")
                    .append(md.getContentView() != null ? md.getContentView().getText() : "").append('\n');
        }
        out.append("[notification] ").append(AppHost.notificationText());
        return out.toString();
    }
}
