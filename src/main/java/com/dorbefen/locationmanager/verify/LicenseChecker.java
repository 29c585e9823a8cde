/*
 * Decides whether the host app holds a valid license by reading a key from its manifest meta-data
 * and comparing it with a hash built from a secret and the package name. isLicensed drives the
 * flow: while no check has settled, it calls verifyPackage. verifyPackage gathers the secret, the
 * meta-data key and an application flag, then tries the full application id and, when its last
 * segment is a known suffix, the id without that segment. Results are cached in static fields
 * shared by all calls. Failures go through logError, which logs a boxed message and posts an
 * ErrorNotifier to the main thread.
 */
package com.dorbefen.locationmanager.verify;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.ErrorNotifier;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

public class LicenseChecker {
    private static final String stringA = Application.decode("");
    private static final String stringB = Application.decode("");
    private static final String stringC = Application.decode("");
    private static final String stringD = Application.decode("");
    private static final String stringE = Application.decode("");
    private static final String stringF = Application.decode("");
    private static final String stringG = Application.decode("");
    private static final String stringH = Application.decode("");
    private static final String stringI = Application.decode("");
    private static final String stringJ = Application.decode("");

    private static final String stringK = Application.decode("");
    private static final String stringL = Application.decode("");
    private static final String stringM = Application.decode("");
    private static final String stringN = Application.decode("");
    private static final String stringO = Application.decode("");
    private static final String stringP = Application.decode("");
    private static final String stringQ = Application.decode("");
    private static final String stringS = Application.decode("");
    private static final String stringT = Application.decode("");
    private static final String stringU = Application.decode("");
    private static final String stringV = Application.decode("");

    /**
     * Last package-name segments that verifyPackage may drop before a second hash attempt;
     * List.contains matches a segment exactly and case-sensitively.
     */
    private static final List<String> knownSuffixes = Arrays.asList(
            Application.decode(""),
            Application.decode(""),
            Application.decode(""),
            Application.decode(""),
            Application.decode(""),
            Application.decode(""),
            Application.decode("")
    );

    /**
     * True once a check has settled; verifyPackage clears it again after a failure when the
     * application flag is not set, so the next isLicensed call re-runs verification.
     */
    private static boolean checkDone = false;
    /**
     * Set when readMetaData finds a non-null key and never cleared; isLicensed requires it
     * alongside licensed.
     */
    private static boolean metaDataFound = false;
    /**
     * Cached result of the last verifyPackage run, read by isLicensed.
     */
    private static boolean licensed = false;

    private static Handler mainHandler;

    public static String resolveKey() {
        // The chain takes the first class check that succeeds, so the order of the checks decides
        // which encoded key is used when several classes are present.
        String encryptedKey =   hasPrimaryClass()?
                                ""   :
                                hasLibraryClass() ?
                                ""    :
                                hasAlternateClass() ?
                                ""   :
                                hasOtherClass() ?
                                ""  :
                                hasFallbackClass() ?
                                "" :
                                "";

        return Application.decode(encryptedKey);
    }

    /**
     * Returns the license key from the app's meta-data bundle, or null when there is no bundle, no
     * matching entry or the package lookup fails.
     */
    private static String readMetaData(Context context) {
        String licenseKey = null;
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = applicationInfo.metaData;

            if (metaData == null) {
                return licenseKey;
            }
            // The first meta-data name wins; the second is consulted only when the first is
            // absent.
            if (metaData.containsKey(Application.decode(""))) {
                licenseKey = metaData.getString(Application.decode(""));
            } else if (metaData.containsKey(Application.decode(""))) {
                licenseKey = metaData.getString(Application.decode(""));
            }
            if (licenseKey == null) {
                return licenseKey;
            } else {
                // Recorded here so isLicensed can tell that a key was actually supplied.
                metaDataFound = true;
                return licenseKey;
            }
        } catch (PackageManager.NameNotFoundException e) {
            String msg = e.getMessage();
            // A package lookup failure is reported like a license error but still yields null.
            logError(context, Application.decode(""), msg);
            return licenseKey;
        }
    }

    private static void markChecked() {
        checkDone = true;
    }

    /**
     * Joins the parts with the delimiter between them, e.g. ["a","b","c"] with "." gives "a.b.c";
     * an empty list gives "".
     */
    private static String join(List<String> parts, String delim) {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (String part: parts) {
            if (!first) {
                builder.append(delim);
            } else {
                first = false;
            }
            builder.append(part);
        }
        return builder.toString();
    }

    /**
     * Builds a boxed log entry with a header of title plus application id, a row with the message
     * and, when the application flag is set, an extra row. It then logs it at error level and
     * posts an ErrorNotifier to the main thread.
     */
    private static void logError(Context context, String title, String msg) {
        StringBuffer sb = new StringBuffer();
        String applicationId = context.getPackageName();
        sb.append(TSLog.header(title + Application.decode("") + applicationId));
        sb.append(TSLog.boxRow(msg));
        if (hasApplicationFlag(context)) {
            sb.append(TSLog.boxRow(Application.decode("")));
        }
        sb.append(Application.decode(""));
        Log.e(Application.decode(""), sb.toString());
        // Posting through the main-thread handler lets the notifier run on the UI thread whichever
        // thread called the check.
        getHandler().post(new ErrorNotifier(context, title, msg));
    }

    /**
     * Class.forName also initialises the class when it is found; only ClassNotFoundException is
     * treated as absence.
     */
    private static boolean classExists(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Concatenates the key, package name and decoded separators, hashes the result and compares it
     * case-insensitively with the signature from meta-data.
     */
    private static boolean verifyHash(String packageName, String key, String signature) {
        String value = key + Application.decode("") + packageName + Application.decode("") + Application.decode("");
        byte[] bytes = hashBytes(value);
        // A failed hash is treated as a mismatch rather than an error.
        if (bytes == null) {
            return false;

        }
        // The BigInteger is built with signum 1, so the bytes are read as a positive number; the
        // width in the format comes from the byte count, e.g. 32 bytes give 64.
        String certificateHash = String.format(Application.decode("") + bytes.length * 2 + Application.decode(""), new BigInteger(1, bytes));
        return certificateHash.equalsIgnoreCase(signature);
    }

    public static Handler getHandler() {
        // Created lazily on first use and reused afterwards; it is bound to the main looper.
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }
    /**
     * Reads a flag constant of ApplicationInfo by reflection and tests it against this app's flags.
     * @param context
     * @return boolean true when the flag is set
     */
    private static boolean hasApplicationFlag(Context context) {
        String packageName = context.getPackageName();
        boolean flagSet = false;
        try
        {
            PackageManager pm = context.getPackageManager();
            // A missing package means the flag is reported as unset.
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
            int applicationFlags = 0;
            int flagValue = 0;
            try {
                Field flagField = ApplicationInfo.class.getDeclaredField(Application.decode(""));
                flagValue = flagField.getInt(flagField);
                applicationFlags = appInfo.flags;
                // Non-zero only when this app's flags contain the bit of the reflected constant.
                flagSet = (applicationFlags & flagValue) != 0;
            } catch (NoSuchFieldException e) {
                // Reflection failures are logged and leave flagSet false.
                TSLog.logger.error(TSLog.error(e.getMessage()));
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }
        } catch (PackageManager.NameNotFoundException e) {
            flagSet = false;
        }
        return flagSet;
    }

    /**
     * Loads a class and two methods by decoded names through reflection, creates an instance
     * through the static factory and returns the digest of the string's bytes in a decoded
     * charset. Any failure is logged and yields null.
     */
    private static byte[] hashBytes(String toHash) {
        try {
            Class digestClass = Class.forName(Application.decode(""));
            Method factory = digestClass.getMethod(Application.decode(""), String.class);
            Method digest = digestClass.getMethod(Application.decode(""), byte[].class);

            Object instance = factory.invoke(digestClass, Application.decode(""));
            return (byte[]) digest.invoke(instance, toHash.getBytes(Application.decode("")));
        } catch (ClassNotFoundException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (NoSuchMethodException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (IllegalAccessException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (InvocationTargetException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (Exception e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        }
        return null;
    }

    private static boolean hasLibraryClass() {
        return classExists(Application.decode(""));
    }

    private static boolean hasPrimaryClass() {
        return (classExists(Application.decode("")) || classExists(Application.decode("")));
    }

    private static boolean hasAlternateClass() {
        return (classExists(Application.decode("")) || classExists(Application.decode("")));
    }

    private static boolean hasOtherClass() {
        return (classExists(Application.decode("")) || classExists(Application.decode("")));
    }

    private static boolean hasFallbackClass() {
        return classExists(Application.decode(""));
    }

    private static boolean verifyPackage(Context context) {

        // Uses the same class-presence chain as resolveKey to pick the secret.
        String key = Application.decode(
                                hasPrimaryClass() ?
                                ""   :
                                hasLibraryClass() ?
                                ""    :
                                hasAlternateClass() ?
                                ""   :
                                hasOtherClass() ?
                                ""  :
                                hasFallbackClass() ?
                                "" :
                                "");

        String applicationId = context.getPackageName();

        String licenseKey = readMetaData(context);

        boolean flagSet = hasApplicationFlag(context);

        // Marked done before validation; the failure paths below undo this only when the
        // application flag is clear.
        markChecked();

        // Without a key there is nothing to hash, so the check fails straight away.
        if (licenseKey == null) {
            logError(context, Application.decode(""), Application.decode(""));
            if (!flagSet) {
                checkDone = false;
            }
            return false;
        }
        try {
            // Verify using the full application id.
            if (verifyHash(applicationId, key, licenseKey)) {
                return true;
            }

            // Splits the id on a decoded delimiter. For parts [a,b,c] whose last part c is a known
            // suffix, the retry hashes "a.b.c" minus its last segment, joined back with the
            // decoded delimiter.
            String[] parts = applicationId.split(Application.decode(""));

            // If the last package part is a known suffix, retry with that part removed.
            String lastPart = parts[parts.length-1];

            if (knownSuffixes.contains(lastPart)
                    && verifyHash(join(Arrays.asList(Arrays.copyOf(parts, parts.length - 1)), Application.decode("")), key, licenseKey)) {
                return true;
            }
        } catch (Exception e) {
            // An exception during either attempt is logged and falls through to the failure report
            // below.
            Log.e(Application.decode(""), TSLog.error(Application.decode("") + e.getMessage()));
        }
        String msg = Application.decode("") + licenseKey;
        logError(context, Application.decode(""), msg);
        // Failed to validate; the check stays marked as done only when the application flag is set.
        if (!flagSet) {
            checkDone = false;
        }
        return false;
    }

    public static boolean isLicensed(Context context) {
        // Re-runs verification only while no check has settled, so a success is computed once and
        // then reused.
        if (!checkDone) {
            licensed = verifyPackage(context);
        }
        boolean flagSet = hasApplicationFlag(context);
        // The application flag alone grants a positive answer; otherwise a settled check, a
        // successful verification and a found meta-data key are all required.
        return flagSet || (checkDone && licensed && metaDataFound);
    }

    public static void verifyLicense(Context context) {
        // Runs the check only for its side effects (caching, logging and notifying) and discards
        // the result.
        isLicensed(context);
    }
}
