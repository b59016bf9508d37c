/*
 * Decides whether the host app may run: isLicensed validates once per process, and debuggable apps
 * are always allowed. Validation reads a key from the app's manifest metadata and picks a platform
 * identifier based on which framework classes can be loaded. It then compares the key against a
 * digest of the platform plus the package name, retrying with the last package segment removed
 * when that segment is a listed suffix. Static flags keep the outcome across calls. A failed check
 * in a non-debuggable app clears licenseChecked so the next call validates again, and each failure
 * is logged and reported on the main thread through LicenseErrorTask.
 */
package com.dorbefen.locationmanager.license;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.LicenseErrorTask;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

public class LicenseChecker {

    private static final String lookupName01 = Application.decodeString("");
    private static final String lookupName02 = Application.decodeString("");
    private static final String lookupName03 = Application.decodeString("");
    private static final String lookupName04 = Application.decodeString("");
    private static final String lookupName05 = Application.decodeString("");
    private static final String lookupName06 = Application.decodeString("");
    private static final String lookupName07 = Application.decodeString("");
    private static final String lookupName08 = Application.decodeString("");
    private static final String lookupName09 = Application.decodeString("");
    private static final String lookupName10 = Application.decodeString("");
    private static final String lookupName11 = Application.decodeString("");
    private static final String lookupName12 = Application.decodeString("");
    private static final String lookupName13 = Application.decodeString("");
    private static final String lookupName14 = Application.decodeString("");
    private static final String lookupName15 = Application.decodeString("");
    private static final String lookupName16 = Application.decodeString("");
    private static final String lookupName17 = Application.decodeString("");
    private static final String lookupName18 = Application.decodeString("");
    private static final String lookupName19 = Application.decodeString("");
    private static final String lookupName20 = Application.decodeString("");
    private static final String lookupName21 = Application.decodeString("");

    // ── Last package name segments that may be dropped before matching ─────────
    private static final List<String> knownSuffixes = Arrays.asList(
        Application.decodeString(""),
        Application.decodeString(""),
        Application.decodeString(""),
        Application.decodeString(""),
        Application.decodeString(""),
        Application.decodeString(""),
        Application.decodeString("")
    );

    // ── Session flags ──────────────────────────────────────────────────────────
    private static boolean licenseChecked = false;
    /**
     * Set only by readLicenseKey when a non-null key is read; isLicensed requires it alongside
     * licenseValid.
     */
    private static boolean metaDataFound  = false;
    /**
     * Cached result of the most recent validateLicense run.
     */
    private static boolean licenseValid   = false;



    /** Returns the platform identifier chosen by which framework classes are present. */
    public static String detectPlatform() {
        // The checks run in this order and the first loadable class wins, so when several are
        // present the earlier check decides; the last entry is the default when none load.
        String raw = hasPrimaryVendorClass()   ? ""
                : hasPlatformClass()           ? ""
                : hasVendorClass()             ? ""
                : hasQuaternaryClass()         ? ""
                : hasTertiaryClass()           ? ""
                :                                "";

        return Application.decodeString(raw);
    }

    /**
     * Validates the license key from the manifest against the package name
     * and the detected platform.
     */
    private static boolean validateLicense(Context context) {
        String platform        = detectPlatform();
        String packageName     = context.getPackageName();
        String embeddedLicense = readLicenseKey(context);
        boolean debuggable     = isDebuggable(context);

        // Set before any outcome, so after a success it stays set and later isLicensed calls reuse
        // licenseValid; the failure paths below clear it for non-debuggable apps, making the next
        // call run the whole check again.
        markChecked();

        if (embeddedLicense == null) {
            logError(context, Application.decodeString(""), Application.decodeString(""));
            if (!debuggable) licenseChecked = false;
            return false;
        }

        try {
            // First try the full package name unchanged.
            if (matchesHash(packageName, platform, embeddedLicense)) return true;

            // String.split takes a regular expression; when the name has no delimiter, parts holds
            // the whole name as its single element.
            String[] parts = packageName.split(Application.decodeString(""));
            String tld = parts[parts.length - 1];

            // Fallback: when the last segment is one of knownSuffixes, the remaining segments are
            // rejoined and matched again, e.g. segments [p, q, s] with s listed are tested as p
            // and q joined by the delimiter.
            if (knownSuffixes.contains(tld) &&
                matchesHash(join(Arrays.asList(Arrays.copyOf(parts, parts.length - 1)),
                                 Application.decodeString("")), platform, embeddedLicense)) {
                return true;
            }

        } catch (Exception e) {
            // Any exception while matching is logged and treated as a mismatch, falling through to
            // the failure report below.
            Log.e(Application.decodeString(""), TSLog.error(Application.decodeString("") + e.getMessage()));
        }

        // The failure report includes the embedded key so the mismatch can be seen in the log.
        logError(context, Application.decodeString(""), Application.decodeString("") + embeddedLicense);
        if (!debuggable) licenseChecked = false;
        return false;
    }

    /** Returns the license key string stored in the application manifest metaData, or null. */
    private static String readLicenseKey(Context context) {
        try {
            Bundle meta = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData;

            if (meta == null) return null;

            String licenseKey = null;
            // The two metadata keys are checked in order; if the first is present its value is
            // used even when null, and the second key is then not consulted.
            if (meta.containsKey(Application.decodeString(""))) {
                licenseKey = meta.getString(Application.decodeString(""));
            } else if (meta.containsKey(Application.decodeString(""))) {
                licenseKey = meta.getString(Application.decodeString(""));
            }

            if (licenseKey == null) return null;

            // Only a non-null key reaches here, so metaDataFound marks that a usable key exists.
            metaDataFound = true;
            return licenseKey;

        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package is reported through logError, which also posts a
            // LicenseErrorTask, and yields null like a missing key.
            logError(context, Application.decodeString(""), e.getMessage());
            return null;
        }
    }

    private static void logError(Context context, String title, String message) {
        StringBuffer sb = new StringBuffer();
        String packageName = context.getPackageName();

        // Builds a boxed report: a header of the title and package name, a row with the message,
        // an extra row for debuggable apps, then a closing piece.
        sb.append(TSLog.header(title + Application.decodeString("") + packageName));
        sb.append(TSLog.boxRow(message));
        if (isDebuggable(context)) sb.append(TSLog.boxRow(Application.decodeString("")));
        sb.append(Application.decodeString(""));

        Log.e(Application.decodeString(""), sb.toString());
        // Posting through the main-looper handler runs LicenseErrorTask on the UI thread whichever
        // thread called this.
        getMainHandler().post(new LicenseErrorTask(context, title, message));
    }

    /** Returns whether the app is debuggable or holds a valid license; validates on first call. */
    public static boolean isLicensed(Context context)
    {
        if (!licenseChecked) licenseValid = validateLicense(context);

        // Debuggable apps pass regardless of the license; otherwise all three flags must hold.
        // After a failure in a non-debuggable app licenseChecked is false, so this returns false
        // and the next call validates again.
        return isDebuggable(context) || (licenseChecked && licenseValid && metaDataFound);
    }

    /** Runs the license check. */
    public static void verifyLicense(Context context)
    {
        isLicensed(context);
    }

    private static void markChecked() { licenseChecked = true; }

    /**
     * Created lazily by getMainHandler and then reused for every error report.
     */
    private static Handler mainHandler;
    public static Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    private static boolean matchesHash(String packageName, String platform, String expected)
    {
        // The digest input is the platform and package name concatenated with fixed pieces, so the
        // key only matches for the platform and package it was issued for.
        byte[] hash = hashBytes(platform + Application.decodeString("") + packageName + Application.decodeString("") + Application.decodeString(""));
        if (hash != null)
        {
            // The format width is twice the digest length (a 32-byte digest gives 64);
            // BigInteger(1, hash) reads the bytes as a non-negative number, and the formatted text
            // is compared to the key ignoring case.
            return String.format(Application.decodeString("") + (hash.length * 2) + Application.decodeString(""), new BigInteger(1, hash)).equalsIgnoreCase(expected);
        }
        // A null digest from hashBytes counts as no match.
        return false;
    }

    /**
     * Puts the delimiter only between parts; an empty list gives an empty string, as when the
     * package name had a single segment.
     */
    private static String join(List<String> parts, String delimiter) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String part : parts) {
            if (first) { first = false; } else { sb.append(delimiter); }
            sb.append(part);
        }
        return sb.toString();
    }

    private static boolean hasPrimaryVendorClass() {
        return isClassAvailable(Application.decodeString(""))
                || isClassAvailable(Application.decodeString(""));
    }

    private static boolean hasQuaternaryClass() {
        return isClassAvailable(Application.decodeString(""))
                || isClassAvailable(Application.decodeString(""));
    }

    private static boolean hasTertiaryClass() {
        return isClassAvailable(Application.decodeString(""));
    }

    private static boolean hasVendorClass() {
        return isClassAvailable(Application.decodeString(""))
                || isClassAvailable(Application.decodeString(""));
    }

    private static boolean hasPlatformClass() {
        return isClassAvailable(Application.decodeString(""));
    }

    private static boolean isClassAvailable(String className) {
        try {
            // Class.forName succeeds only if the class can be found by name, which is what the
            // platform checks rely on.
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private static boolean isDebuggable(Context context) {
        int flags;
        int debuggableFlag;
        String packageName = context.getPackageName();

        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName, 0);
            try {
                // The flag mask comes from a static field of ApplicationInfo read by reflection
                // and is then tested against this app's flags; for a static field the object
                // passed to getInt is ignored.
                Field declaredField = ApplicationInfo.class.getDeclaredField(Application.decodeString(""));
                debuggableFlag = declaredField.getInt(declaredField);
                flags = ai.flags;
            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                // An unreadable flag field counts as not debuggable, so the license must then be
                // valid.
                return false;
            } catch (IllegalAccessException e2) {
                TSLog.logger.error(TSLog.error(e2.getMessage()));
                return false;
            }
            return (flags & debuggableFlag) != 0;
        } catch (PackageManager.NameNotFoundException ignored) {
            // An unknown package also counts as not debuggable.
            return false;
        }
    }

    private static byte[] hashBytes(String input) {
        try {
            // Resolves a class and two of its methods by name: a factory taking a String, and a
            // method taking a byte[] whose result is returned as the digest.
            Class<?> hasherCls = Class.forName(Application.decodeString(""));
            Method getInstance = hasherCls.getMethod(Application.decodeString(""), new Class[]{String.class});
            Class<?>[] digestParamTypes = new Class[]{byte[].class};
            Method update = hasherCls.getMethod(Application.decodeString(""), digestParamTypes);
            Object hasherInstance = getInstance.invoke(hasherCls, Application.decodeString(""));
            Object[] digestArgs = new Object[1];
            // The input is encoded with a named charset before hashing, so the digest depends on
            // that charset as well as on the text.
            digestArgs[0] = input.getBytes(Application.decodeString(""));
            return (byte[]) update.invoke(hasherInstance, digestArgs);
        } catch (ClassNotFoundException e) {
            Log.e(Application.decodeString(""), Application.decodeString("") + e.getMessage());
            return null;
        } catch (NoSuchMethodException e2) {
            Log.e(Application.decodeString(""), Application.decodeString("") + e2.getMessage());
            return null;
        } catch (IllegalAccessException e3) {
            Log.e(Application.decodeString(""), Application.decodeString("") + e3.getMessage());
            return null;
        } catch (InvocationTargetException e4) {
            Log.e(Application.decodeString(""), Application.decodeString("") + e4.getMessage());
            return null;
        } catch (Exception e5) {
            Log.e(Application.decodeString(""), Application.decodeString("") + e5.getMessage());
            return null;
        }
    }

}
