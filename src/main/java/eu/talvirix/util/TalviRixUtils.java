/*
 * Static helpers used across the app: tagged logging and silent crash reports, device and app
 * naming, drawable tinting, choosing a local IPv4 address, launch intents, and RSA signature
 * checks on Base64 text. Most helpers reach Android through TalviRixApplication.getAppContext(),
 * so they need the application context to exist.
 */
package eu.talvirix.util;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;

import eu.talvirix.TalviRixApplication;
import eu.talvirix.trial.R;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;

import org.acra.ACRA;

public class TalviRixUtils {
    /**
     * Every app log uses the tag "TalviRix". A non-null throwable adds its stack trace on a new
     * line.
     */
    public static void log(int level, String message, Throwable throwable) {
        Log.println(level, "TalviRix", throwable != null ? message + "\n" + Log.getStackTraceString(throwable) : message);
    }

    public static void log(int level, String message) {
        log(level, message, null);
    }

    public static void reportException(Throwable throwable) {
        // ACRA's silent path sends a report without crashing the app.
        ACRA.getErrorReporter().handleSilentException(throwable);
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * The model is used alone when it already starts with the manufacturer, which avoids a doubled
     * brand. The check is case-sensitive: manufacturer "acme" with model "acme X1" gives "Acme
     * X1", model "X1" gives "Acme X1", but model "Acme X1" gives "Acme Acme X1".
     */
    public static String getDeviceName() {
        String manufacturer = getManufacturer();
        String model = getModel();
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    public static String getAppVersion() {
        String version;
        try {
            PackageInfo pInfo = TalviRixApplication.getAppContext().getPackageManager().getPackageInfo(TalviRixApplication.getAppContext().getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            TalviRixUtils.reportException(e);
            // A missing package is reported and shown as "-".
            version = "-";
        }

        return version;
    }

    /**
     * Uppercases only the first character and leaves the rest unchanged, e.g. "pixel" gives
     * "Pixel"; null or empty input gives "".
     */
    private static String capitalize(String s) {
        String out = "";
        if (s == null || s.length() == 0) {
            out = "";
        } else {
            char firstChar = s.charAt(0);
            if (!Character.isUpperCase(firstChar)) {
                out = Character.toUpperCase(firstChar) + s.substring(1);
            } else {
                out = s;
            }
        }
        return out;
    }

    public static Drawable getTintedDrawable(int resId, int color) {
        Drawable icon = ContextCompat.getDrawable(TalviRixApplication.getAppContext(), resId);
        // MULTIPLY scales each pixel by the color, so white areas take the color and transparent
        // areas stay transparent.
        icon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        return icon;
    }

    /**
     * Tries in order: an IPv4 address on an interface whose name starts with "wlan", then any
     * non-loopback IPv4 address, then the literal 10.0.0.2.
     */
    public static InetAddress getLocalAddress() {
        InetAddress localAddress = findAddress(true);
        if (localAddress == null) {
            localAddress = findAddress(false);
        }
        if (localAddress == null) {
            try {
                localAddress = InetAddress.getByName("10.0.0.2");
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }
        return localAddress;
    }

    /**
     * Returns the first match in the interfaces' enumeration order; any exception while
     * enumerating is swallowed and gives null.
     */
    private static InetAddress findAddress(boolean onlyWifi) {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (!addr.isLoopbackAddress()) {
                        if (!addr.isLoopbackAddress()) {
                            // IPv6 and other non-IPv4 addresses are skipped.
                            if (!(addr instanceof Inet4Address))
                                continue;
                        }

                        // With onlyWifi false every interface qualifies; with it true, only names
                        // starting with "wlan".
                        if (!onlyWifi || intf.getDisplayName().startsWith("wlan")) {
                            return addr;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    public static Intent getLaunchIntent(String appId) {
        // PackageManager returns null when the package is not installed or has no launcher
        // activity.
        return TalviRixApplication.getAppContext().getPackageManager().getLaunchIntentForPackage(appId);
    }

    /**
     * Expects Base64 of an X.509-encoded RSA public key. An unsupported algorithm or a bad key
     * spec is reported and rethrown as IllegalArgumentException.
     */
    public static PublicKey decodePublicKey(String encodedPublicKey) {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.NO_PADDING | Base64.NO_WRAP);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));

        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            TalviRixUtils.reportException(e);
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Checks a SHA1withRSA signature over the message's bytes in the platform default charset. Any
     * exception, including bad Base64 or an unusable key, is logged and gives false, so false
     * covers both a mismatch and an error.
     */
    public static boolean verifySignature(PublicKey publicKey, String signedMessage, String signature) {
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            sig.update(signedMessage.getBytes());
            if (!sig.verify(Base64.decode(signature, Base64.NO_PADDING | Base64.NO_WRAP))) {
                TalviRixUtils.log(Log.ERROR, "Signature verification failed.");
                return false;
            }
            return true;
        } catch (Exception e) {
            TalviRixUtils.log(Log.ERROR, "Got Exception!", e);
        }
        return false;
    }

    public static boolean isTrial() {
        return TalviRixApplication.getAppContext().getResources().getBoolean(R.bool.is_trial);
    }
}
