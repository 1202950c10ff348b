package eu.talvirix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import eu.talvirix.standin.LicensingService;

/**
 * Asks the licensing service on eu.talvirix.BROADCAST_ACTION_UPDATE_LICENSE_STATUS and announces
 * the answer with eu.talvirix.BROADCAST_ACTION_UPDATED_LICENSE_STATUS.
 */
public class LicenseReceiver extends BroadcastReceiver {
    // null until a check has ended
    private static Boolean licensed;

    public static Boolean getLicensed() {
        return licensed;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        licensed = LicensingService.isLicensed(context);
        context.sendBroadcast(new Intent("eu.talvirix.BROADCAST_ACTION_UPDATED_LICENSE_STATUS"));
    }
}
