/*
 * Builds and shows the rating prompt as a platform AlertDialog with up to three buttons. The
 * positive button opens the store listing for the app's own package and, once the store has
 * opened, turns further prompts off; if nothing can handle the link, a follow-up dialog says so
 * instead. The optional neutral button records a reminder for later, while the negative button
 * turns prompts off. Each button that completes its action passes its button code to the listener,
 * when one is set.
 */
package eu.talvirix.rating;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.StackingBehavior;

import eu.talvirix.trial.R;

final class RateDialog {

    /**
     * The activity supplies both the dialog's window and the package name used in the store link;
     * a null listener is allowed and is simply skipped.
     */
    static Dialog createDialog(final Activity activity, boolean showNeutralButton, final RateListener listener, View customView) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.rate_dialog_title);
        builder.setMessage(R.string.rate_dialog_message);
        if (customView != null) {
            builder.setView(customView);
        }
        builder.setPositiveButton(R.string.rate_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String packageName = activity.getPackageName();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + packageName));
                try {
                    activity.startActivity(intent);
                    // Runs only after startActivity returns, so when no store app exists the
                    // prompt stays allowed and the listener is not called.
                    RatePreferences.setShowAllowed(activity, false);
                    if (listener != null) {
                        listener.onButtonClicked(which);
                    }
                } catch (ActivityNotFoundException targetActivityNotFound) {
                    // No app can open the store link => tell the user
                    new MaterialDialog.Builder(activity)
                            .title(R.string.dialog_activity_not_found_title)
                            .content(R.string.dialog_activity_not_found_play_message)
                            .positiveText(R.string.rate_dialog_cancel)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .stackingBehavior(StackingBehavior.ALWAYS)
                            .cancelable(false)
                            .canceledOnTouchOutside(false)
                            .autoDismiss(true)
                            .show();
                }
            }
        });
        // Playback passes its cancel-button flag here, which is true unless changed.
        if (showNeutralButton) {
            builder.setNeutralButton(R.string.rate_dialog_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Unlike the other two buttons, this one leaves prompts allowed.
                    RatePreferences.recordRemindLater(activity);
                    if (listener != null) {
                        listener.onButtonClicked(which);
                    }
                }
            });
        }
        builder.setNegativeButton(R.string.rate_dialog_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                RatePreferences.setShowAllowed(activity, false);
                if (listener != null) {
                    listener.onButtonClicked(which);
                }
            }
        }
        );
        // AlertDialog.Builder.show creates the dialog, displays it and returns it.
        return builder.show();
    }
}
