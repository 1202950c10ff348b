/*
 * Stand-in for the app store's licensing service, which is not rebuilt here: it always refuses.
 */
package eu.talvirix.standin;

import android.content.Context;

public final class LicensingService {
    private LicensingService() {
    }

    public static boolean isLicensed(Context context) {
        return false;
    }
}
