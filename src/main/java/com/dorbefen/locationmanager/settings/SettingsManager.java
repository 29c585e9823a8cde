/*
 * Keeps a location library's configuration in static fields and mirrors it in SharedPreferences.
 * The descriptors in settingsList drive the main paths: applyJsonSettings and writeDefaults take a
 * value for each descriptor, pass it through an optional setter found by reflection, store the
 * outcome in the static field named by the descriptor key, and stage the value in one preferences
 * editor. buildSettingsJson reads the stored values back for logging. verifySignature hashes the
 * package name, compares it with a manifest meta-data string, and on mismatch posts a
 * SettingsFailureEvent on the default EventBus. All state is static and unsynchronized, and prefs
 * must be assigned before any method that reads or writes preferences runs.
 */
package com.dorbefen.locationmanager.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.verify.LicenseChecker;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class has only static members, so all callers share one configuration.
 */
@SuppressWarnings({"unused"})
public class SettingsManager {

    // ===============================================================
    // Global app verification state
    // ===============================================================
    private static boolean settingsLoaded = false;
    // Set by setContextChecked once verifySignature obtains a digest. loadSettings skips
    // writeDefaults only when this flag, hasDebugKey and hasMetaData are all true.
    private static boolean contextChecked = false;
    // One of the three flags loadSettings requires before it skips writing defaults.
    private static boolean hasDebugKey = false;
    // When true, loadSettings runs verifySignature and writes no defaults.
    private static boolean forceReload = false;
    // Set by readMetaData only when the meta-data string is found. A failed lookup leaves the
    // earlier value in place.
    private static boolean hasMetaData = false;
    // Recorded at the start of verifySignature so that reportFailure can swap in its alternate
    // title and message for debuggable builds.
    private static boolean debuggable = false;
    // Becomes true after the first applyJsonSettings run and is never reset. isSettingsApplied
    // exposes it.
    private static boolean settingsApplied = false;

    // ===============================================================
    // Boolean constants
    // ===============================================================
    public static final boolean enableLogging = true;
    public static final boolean enableDebug = true;
    public static final boolean verbose = false;
    public static final boolean debugFlag = false;
    public static final boolean useWakelock = false;
    public static final boolean useSecureStorage = false;
    public static final boolean autoStart = true;
    public static final boolean allowBackground = false;
    public static final boolean useFastInterval = false;
    public static final boolean skipUploadFlag = false;
    public static final boolean useHttps = false;

    // ===============================================================
    // Numeric constants
    // ===============================================================
    public static final int sampleSize = 25;
    public static final int batteryThreshold = 75;
    public static final long minUpdateInterval = 5L;
    public static final float minAccuracy = 100f;
    public static final long maxDuration = 10000L;
    public static final int defaultMode = 0;
    public static final int defaultRetries = 5;
    public static final int retryAttempts = 3;
    public static final int invalidId = -1;
    public static final int noValue = -1;
    public static final long zeroDelay = 0L;
    public static final long retryIntervalMs = 1000;
    public static final long timeoutMs = 10000;
    public static final long pollIntervalMs = 1000;
    public static final int zeroState = 0;
    public static final int modeOn = 1;
    public static final int invalidState = -1;

    // ===============================================================
    // String defaults
    // ===============================================================
    public static final String tagName     = Application.decodeString("");
    public static final String valueName   = Application.decodeString("");
    public static final String prefixName  = Application.decodeString("");
    public static final String tagNameAlt  = Application.decodeString("");
    public static final String defaultSource = "";
    public static final String defaultLabel  = "";
    public static final String defaultHost   = Application.decodeString("");
    public static final String defaultPath = "";
    public static final String emptyMarker = "";
    public static final String digestAlgorithm = Application.decodeString("");
    private static final String separator = Application.decodeString("");
    public static final String headerPrefix = Application.decodeString("");
    public static final String footerSuffix = "";
    public static final String emptyText = "";
    public static final String labelText = Application.decodeString("");

    // ===============================================================
    // Default numeric constants
    // ===============================================================
    public static final Float maxAccuracy = 100f;
    public static final Float defaultSpeed = 10f;
    public static final Integer defaultVal = 60;
    public static final Float defaultScaleValue = 1f;
    public static final Integer defaultBatchValue = 25;
    public static final Boolean defaultFlag = false;
    public static final Integer defaultZero = 0;
    public static final Integer defaultTimeout = 60000;
    public static final Integer defaultDelay = defaultZero;
    // The null returned by getMainUrl and getOverrideUrl for empty strings, and by readSetting for
    // an unknown type code.
    public static final String nullString  = null;

    // ===============================================================
    // Runtime settings, assigned by field name via reflection
    // ===============================================================
    public static Float speedThreshold;
    public static Float distanceFilter;
    public static Integer sampleCount;
    public static Integer sessionCount;
    public static Integer batchCount;
    public static Integer heartbeatCount;
    public static Integer pendingCount;
    public static Integer headlessCount;
    public static Boolean paused;
    public static Boolean registered;
    // One of the few runtime fields with a starting value: false, through defaultFlag.
    public static Boolean tracking         = defaultFlag;
    public static Integer notificationId;
    public static String  tokenValue;
    public static String  deviceId;
    public static String  appVersion;
    public static JSONArray geofencesJson;
    public static JSONObject settingsJson;
    public static JSONObject headersJson;
    public static String  lastStatus;
    public static String  accountKey;
    public static String  licenseKey;
    public static String  secretKey;
    public static String  packageTag;
    public static String  userAgent;
    public static Integer activityRecognitionInterval;
    public static Boolean activityRecognitionOn;
    public static Float multiplier;
    public static Float baseDistance;
    public static Boolean lowPower;
    public static Boolean deviceIdle;
    public static Boolean powerSaveMode;

    public static Boolean bootCompleted;
    public static Long lastTimestamp;
    public static Boolean locationEnabled;
    public static Boolean charging;
    public static String  sessionId;
    public static Boolean silentOverride;
    // Passed to TSLog.setLogLevel after each applyJsonSettings run.
    public static Integer logLevelSetting   = 5;
    // Passed to TSLog.setMaxHistory after each applyJsonSettings run.
    public static Integer logHistoryLimit   = 3;

    public static Boolean stopped;
    public static Boolean batteryLow;
    public static Long lastMotionTime;
    public static Long lastLocationTime;
    public static Boolean scheduleEnabled;
    public static Boolean delayed;
    public static Boolean foreground;
    public static String  overrideUrl;
    public static Integer accuracyThreshold;
    public static Long heartbeatDelay;
    public static JSONObject providerSettings;
    public static Boolean silentMode;
    public static Long stopTimeout;

    public static String  urlSuffix;
    public static Integer retryDelay;
    public static Boolean wifiOnly;
    public static String  mainUrl;
    public static Long lastSyncTime;
    public static String  overridePackage;
    public static Integer maxBatchSize;

    public static Boolean headless;
    public static String  apiKey;
    public static Integer maxRetryCount;
    public static ArrayList<Integer> activityTypes;
    public static Integer desiredAccuracy;
    public static Boolean trackingEnabled;
    public static Boolean androidOreo;
    public static Boolean airplaneModeAllowed;
    // Ordered setting descriptors. applyJsonSettings, writeDefaults and buildSettingsJson walk it
    // front to back. It starts empty.
    public static ArrayList<Setting> settingsList = new ArrayList<>();
    // Keys found in the most recent JSON passed to applyJsonSettings, which clears the list first.
    // isKeyChanged queries it.
    public static ArrayList<String> changedKeys   = new ArrayList<>();
    // Backing store for all reads and writes here. It must be non-null before any of them run.
    private static SharedPreferences prefs;

    // On API 26 or later, records true in androidOreo. Otherwise it returns whatever androidOreo
    // already holds, unboxed.
    private static boolean isAndroidOreoOrNewer() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            androidOreo = true;
        }
        return androidOreo;
    }

    // Like the other primitive-returning getters below, this unboxes its field.
    private static boolean isForeground() {
        return foreground;
    }

    private static long getLastTimestamp() {
        return lastTimestamp;
    }

    private static String getMainUrl() {
        // An empty string maps to nullString, so callers see an unset URL as null.
        return !mainUrl.isEmpty() ? mainUrl : nullString;
    }

    private static JSONObject getSettingsJson() {
        return settingsJson;
    }

    private static String getLicenseKey() {
        return licenseKey;
    }

    private static Integer getNotificationId() {
        return notificationId;
    }

    private static String getDeviceId() {
        // A null deviceId is replaced by a decoded default, so callers always get a string back.
        return (deviceId == null) ? Application.decodeString("") : deviceId;
    }

    private static String getLastStatus() {
        return lastStatus;
    }

    private static Integer getHeadlessCount() {
        return headlessCount;
    }

    private static boolean isWifiOnly() {
        return wifiOnly;
    }

    private static String getOverrideUrl() {
        return !overrideUrl.isEmpty() ? overrideUrl : nullString;
    }

    private static Integer getHeartbeatCount() {
        return heartbeatCount;
    }

    private static long getLastLocationTime() {
        return lastLocationTime;
    }

    private static String getUrlSuffix() {
        // Two decoded values are accepted, ignoring case. Any other value is logged and
        // overwritten in the field itself, so the warning repeats only if the field is set to
        // another value again.
        if (!urlSuffix.equalsIgnoreCase(Application.decodeString("")) &&
                !urlSuffix.equalsIgnoreCase(Application.decodeString(""))) {
            TSLog.logger.warn(TSLog.warn(Application.decodeString("") + urlSuffix));
            urlSuffix = Application.decodeString("");
        }
        return urlSuffix;
    }

    private static int getLogLevelSetting() {
        return logLevelSetting;
    }

    private static int getLogHistoryLimit() {
        return logHistoryLimit;
    }

    private static int getRetryDelay() {
        return retryDelay;
    }

    private static int getDesiredAccuracy() {
        return desiredAccuracy;
    }

    private static Integer getActivityRecognitionInterval() {
        return activityRecognitionInterval;
    }

    private static Integer getAccuracyThreshold() {
        return accuracyThreshold;
    }

    private static String getAccountKey() {
        return accountKey;
    }

    private static String getPackageTag() {
        return packageTag;
    }

    private static String getSecretKey() {
        return secretKey;
    }

    private static Integer getMaxBatchSize() {
        return maxBatchSize;
    }

    private static String getEffectivePackage() {
        // A non-empty overridePackage wins over packageTag.
        return !overridePackage.isEmpty() ? overridePackage : packageTag;
    }

    // For a positive threshold while not paused, the threshold becomes floor(t / 5 + 0.5), because
    // the trailing "* unit / unit" cancels out. The result is base + base × multiplier × that
    // count. Example: t = 12 gives floor(2.9) = 2, and with base 10 and multiplier 0.5 the result
    // is 10 + 10 × 0.5 × 2 = 20. A threshold of zero or less, or a paused state, returns base
    // alone.
    private static float adjustDistance(float threshold) {
        int unit = 5;
        if (!(threshold <= 0f) && !isPaused()) {
            threshold = (float) (Math.floor(threshold / (double) unit + 0.5) * unit / unit);
            if (threshold < 0f) threshold = 0f;
            return baseDistance + baseDistance * multiplier * threshold;
        }
        return baseDistance;
    }

    private static long getStopTimeout() {
        return stopTimeout;
    }

    private static Boolean isKeyChanged(String key) {
        return changedKeys.contains(key);
    }

    // Type codes: 0 string, 1 int, 2 float, 3 boolean, 4 long, 5 JSON object, 6 JSON array.
    // SharedPreferences throws ClassCastException when the stored type differs, and the handler
    // below turns that into the default. A code outside 0–6 gives null.
    private static Object readSetting(Setting setting) {
        try {
            switch (setting.type) {
                // string
                case 0:
                    // The string default is converted with toString, so any default type works
                    // here. A null default stays null.
                    return prefs.getString(
                            setting.key,
                            (setting.defaultValue != null) ? setting.defaultValue.toString() : null
                    );
                // int
                case 1:
                {
                    // Unboxing the cast default means types 1 to 4 need a non-null default of
                    // exactly the matching boxed class.
                    return prefs.getInt(setting.key, (Integer) setting.defaultValue);
                }
                // float
                case 2:
                {
                    return prefs.getFloat(setting.key, (Float) setting.defaultValue);
                }
                // boolean
                case 3:
                {
                    return prefs.getBoolean(setting.key, (Boolean) setting.defaultValue);
                }
                // long
                case 4:
                {
                    return prefs.getLong(setting.key, (Long) setting.defaultValue);
                }
                // jsonObject
                case 5:
                {
                    try {
                        // The default is used as JSON text when the key is missing, so type 5
                        // needs a non-null default. Text that does not parse yields an empty
                        // object.
                        return new JSONObject(prefs.getString(setting.key, setting.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.decodeString("") + setting.key));
                        e.printStackTrace();
                        return new JSONObject();
                    }
                }
                // jsonArray
                case 6:
                {
                    try {
                        // Same approach for arrays: the default's text is parsed when the key is
                        // absent, and text that does not parse yields an empty array.
                        return new JSONArray(prefs.getString(setting.key, setting.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.decodeString("") + setting.key));
                        e.printStackTrace();
                        return new JSONArray();
                    }
                }
            }
        } catch (ClassCastException e) {
            // The stored value has another type than the setting expects.
            TSLog.logger.warn(
                    TSLog.warn(Application.decodeString("") + setting.key + Application.decodeString(""))
            );
            return setting.defaultValue;
        }
        return nullString;
    }

    // A null value is replaced by the default first. With no setterName, the value goes straight
    // back. Otherwise the setter is looked up among this class's declared methods by name and one
    // boxed parameter, so it must take Integer or Boolean, not int or boolean.
    private static Object invokeSettingMethod(Object value, Setting setting) {
        Method method;
        Object result;
        value = (value == null) ? setting.defaultValue : value;
        final String methodName = setting.setterName;
        if (methodName == null) return value;
        try {
            method = null;
            // Types 5 and 6 have no case, so method stays null and the descriptor default is
            // returned instead of the value.
            switch (setting.type) {
                case 0:
                    method = SettingsManager.class.getDeclaredMethod(methodName, String.class);
                    break;
                case 1:
                    method = SettingsManager.class.getDeclaredMethod(methodName, Integer.class);
                    break;
                case 2:
                    method = SettingsManager.class.getDeclaredMethod(methodName, Float.class);
                    break;
                case 3:
                    method = SettingsManager.class.getDeclaredMethod(methodName, Boolean.class);
                    break;
                case 4:
                    method = SettingsManager.class.getDeclaredMethod(methodName, Long.class);
                    break;
            }
            result = (method != null) ? method.invoke(null, value) : setting.defaultValue;
            // A void setter has nothing to return, so the value passed in becomes the result. A
            // setter with a return type supplies the result itself.
            if (method != null && method.getReturnType() == void.class) result = value;
        } catch (NoSuchMethodException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
            // The null results in these handlers reach setFieldValue, which stores null in the
            // field.
            result = null;
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
            result = null;
        } catch (InvocationTargetException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    // The caller must have checked json.has(key), since json.get throws for a missing key. JSON
    // null, which org.json's NULL matches through equals(null), gives the default. Types 1 to 4
    // are re-read with the typed getters. Types 0, 5 and 6 keep the raw value.
    private static Object parseSetting(JSONObject json, Setting setting) throws JSONException {
        Object value = json.get(setting.key);
        if (value.equals(null)) return setting.defaultValue;
        try {
            switch (setting.type) {
                case 1:
                    value = json.getInt(setting.key);
                    break;
                case 2:
                    // org.json reads the number as a double, and it is narrowed to float to match
                    // the Float fields and minValue.
                    value = (float) json.getDouble(setting.key);
                    break;
                case 3:
                    value = json.getBoolean(setting.key);
                    break;
                case 4:
                    value = json.getLong(setting.key);
                    break;
            }
        } catch (NumberFormatException | JSONException e) {
            TSLog.logger.warn(TSLog.warn(
                    Application.decodeString("")
                            + setting.key
                            + Application.decodeString("")
                            + value
                            + Application.decodeString("")
                            + setting.defaultValue
                            + Application.decodeString("")
            ));
            // A value that cannot be converted, for example "abc" for an int, falls back to the
            // default after the warning.
            return setting.defaultValue;
        }
        // Clamp numeric values to the setting's minimum.
        if (setting.minValue != null) {
            // minValue must have the same boxed class as the setting type, or the casts below
            // throw. Example: type 1 with minValue 0 and input -5 logs a warning and returns 0.
            // There is no upper bound.
            Object minValue = null;
            switch (setting.type) {
                case 1:
                    if ((Integer) value < (Integer) setting.minValue) minValue = setting.minValue;
                    break;
                case 2:
                    if ((Float) value < (Float) setting.minValue) minValue = setting.minValue;
                    break;
                case 4:
                    if ((Long) value < (Long) setting.minValue) minValue = setting.minValue;
                    break;
            }
            if (minValue != null) {
                TSLog.logger.warn(TSLog.warn(
                        Application.decodeString("") +
                                setting.key +
                                Application.decodeString("") +
                                value +
                                Application.decodeString("") +
                                minValue
                ));
                value = minValue;
            }
        }
        return value;
    }

    private static void setLastTimestamp(Long timestamp) {
        lastTimestamp = timestamp;
        // apply() writes asynchronously. The field changes first, so readers in this process see
        // the new value at once.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(Application.decodeString(""), lastTimestamp);
        editor.apply();
    }

    // Like the other persisting setters, this can serve as a setterName target: it keeps the field
    // and the stored preference in step.
    private static void setWifiOnly(Boolean wifiOnly) {
        SharedPreferences.Editor editor = prefs.edit();
        SettingsManager.wifiOnly = wifiOnly;
        editor.putBoolean(Application.decodeString(""), wifiOnly);
        editor.apply();
    }

    private static void setDistanceFilter(Float distanceFilter) {
        SettingsManager.distanceFilter = distanceFilter;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(Application.decodeString(""), SettingsManager.distanceFilter);
        editor.apply();
    }

    // Changes only the in-memory field; nothing is persisted.
    private static void setPendingCount(Integer pendingCount) {
        SettingsManager.pendingCount = pendingCount;
    }

    // Only stages the write. The caller's single apply() commits the whole batch. A null string is
    // passed through, and SharedPreferences treats putString with null as removing the key. Types
    // 5 and 6 are stored as JSON text, which readSetting parses back.
    private static void writeSetting(Object value, Setting setting, SharedPreferences.Editor editor) {
        switch (setting.type) {
            case 0: // string
                String result = value == null ? null : value.toString();
                editor.putString(setting.key, result);
                break;
            case 1: // int
                editor.putInt(setting.key, (Integer) value);
                break;
            case 2: // float
                editor.putFloat(setting.key, (Float) value);
                break;
            case 3: // boolean
                editor.putBoolean(setting.key, (Boolean) value);
                break;
            case 4: // long
                editor.putLong(setting.key, (Long) value);
                break;
            case 5: // jsonObject
                editor.putString(setting.key, value.toString());
                break;
            case 6: // jsonArray
                editor.putString(setting.key, value.toString());
                break;
        }
    }

    // For debuggable apps the caller's title and message are replaced with decoded alternates. The
    // alert is logged at info level and also posted, so EventBus subscribers can react.
    private static void reportFailure(String title, String message) {
        if (debuggable) {
            title   = Application.decodeString("");
            message = Application.decodeString("");
        }
        String alert = TSLog.header(title) + TSLog.boxRow(message);
        Log.i(Application.decodeString(""), alert);
        EventBus.getDefault().post(new SettingsFailureEvent(title, message));
    }

    // Keys absent from the JSON keep their current field and stored values, and descriptors marked
    // ignoreJson are skipped entirely.
    private static void applyJsonSettings(JSONObject json) {
        changedKeys.clear();
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < settingsList.size(); i++) {
            Setting setting = settingsList.get(i);
            if (setting.ignoreJson) continue;
            if (json.has(setting.key)) {
                try {
                    // The key is recorded before parsing, so changedKeys includes a key even when
                    // parseSetting then throws and the rest of that entry is skipped.
                    changedKeys.add(setting.key);
                    Object value = parseSetting(json, setting);
                    // The field gets the setter's result, while the editor below stores the parsed
                    // value. These two can differ when a setter changes the value.
                    setFieldValue(invokeSettingMethod(value, setting), setting);
                    writeSetting(value, setting, editor);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Runs even when the JSON has neither log setting, re-applying the current values.
        TSLog.setLogLevel(getLogLevelSetting());
        TSLog.setMaxHistory(getLogHistoryLimit());
        // All staged writes are committed together at the end.
        editor.apply();
        settingsApplied = true;
    }

    private static void setSettingsLoaded(boolean loaded) {
        settingsLoaded = loaded;
    }

    // Returns the result of verifySignature, including its failure report.
    private static boolean verifyApp(Context context) {
        return verifySignature(context);
    }

    private static String getAppVersion() {
        return appVersion;
    }

    // Examples: -1 → 100, 10 → 102, 100 → 104, 3000 → 105, and an unlisted 7 → 102 through the
    // default case. A null input fails when the switch unboxes it.
    private static Integer mapErrorCode(Integer error) {
        switch (error) {
            case -2:
            case -1:
            case 0:
                return 100;

            case 10:
                return 102;

            case 100:
                return 104;

            case 1000:
            case 3000:
                return 105;

            default:
                return 102;
        }
    }

    private static void setBaseDistance(Float baseDistance) {
        SettingsManager.baseDistance = baseDistance;
    }

    // With forceReload, only verification runs. Otherwise a debuggable app writes nothing here,
    // and a non-debuggable one writes defaults unless all three check flags are true.
    private static void loadSettings(Context context) {
        if (forceReload) {
            verifySignature(context);
        } else {
            if (!isDebuggableApp(context) && !(contextChecked && hasDebugKey && hasMetaData)) {
                writeDefaults();
            }
        }
    }

    // The setting key must equal a field name in this class exactly. The field is static, so the
    // target object is null. Lookup or access errors are logged, and the field keeps its previous
    // value.
    private static void setFieldValue(Object value, Setting setting) {
        try {
            // Each setting key names a static field of this class.
            Field field = SettingsManager.class.getDeclaredField(setting.key);
            field.set(null, value);
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(Application.decodeString("") + setting.key));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(Application.decodeString("") + setting.key));
            e.printStackTrace();
        }
    }

    private static void setSessionId(String sessionId) {
        SettingsManager.sessionId = sessionId;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Application.decodeString(""), SettingsManager.sessionId);
        editor.apply();
    }

    private static void setSilentOverride(Boolean silentOverride) {
        SharedPreferences.Editor editor = prefs.edit();
        SettingsManager.silentOverride = silentOverride;
        editor.putBoolean(Application.decodeString(""), silentOverride);
        editor.apply();
    }

    private static boolean isCharging() {
        return SettingsManager.charging;
    }

    private static String getUserAgent() {
        return SettingsManager.userAgent;
    }

    // Each listed case assigns the number it matched, and other numbers fall through unchanged. A
    // null input fails when the switch unboxes it.
    private static Integer mapPriority(Integer priority) {
        switch (priority) {
            case -2:
                priority = -2;
                break;
            case -1:
                priority = -1;
                break;
            case 0:
                priority = 0;
                break;
            case 1:
                priority = 1;
                break;
            case 2:
                priority = 2;
                break;
        }
        return priority;
    }

    // Returns null when the package lookup fails or the key is absent. hasMetaData becomes true
    // only when a value is found.
    private static String readMetaData(Context context) {
        try {
            final ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String value = applicationInfo.metaData.getString(Application.decodeString(""));
            if (value == null) return null;
            hasMetaData = true;
            return value;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return null;
    }

    private static void setApiKey(String apiKey) {
        SettingsManager.apiKey = apiKey;
    }

    // The Boolean parameter is unboxed by putBoolean, so a null argument fails there. The field
    // itself is assigned first.
    private static void setHeadless(Boolean enabled) {
        SettingsManager.headless = enabled;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.decodeString(""), enabled);
        editor.apply();
    }

    private static boolean isTrackingEnabled() {
        // True only while trackingEnabled holds and settingsLoaded is still false.
        return trackingEnabled && !settingsLoaded;
    }

    private static Float getDistanceFilter() {
        return SettingsManager.distanceFilter;
    }

    private static Integer getMaxRetryCount() {
        return SettingsManager.maxRetryCount;
    }

    // The flag's field name comes from a decoded string. Because the field is static, getInt
    // ignores its object argument. The result is true when the app's flags share a bit with that
    // constant. A failed lookup returns false.
    private static boolean isDebuggableApp(Context context) {
        final String packageName = context.getPackageName();
        try {
            Field debug = ApplicationInfo.class.getDeclaredField(Application.decodeString(""));
            final int flags = context.getPackageManager().getApplicationInfo(packageName, 0).flags;
            final int debugFlag = debug.getInt(debug);
            return (flags & debugFlag) != 0;
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    // Characters matching a decoded pattern are removed, the rest is split on another decoded
    // pattern, and each chunk is matched ignoring case to one of the codes 0, 1, 2, 8 or 7. Order
    // and duplicates are kept. Example: three chunks with an unknown middle one give a two-element
    // list, and the unknown chunk is logged.
    private static ArrayList<Integer> parseActivityTypes(String types) {
        ArrayList<Integer> result = new ArrayList<>();
        String clean = types.replaceAll(Application.decodeString(""), "");
        List<String> chunks = Arrays.asList(clean.split(Application.decodeString("")));
        for (String chunk : chunks) {
            int type;
            if (chunk.equalsIgnoreCase(Application.decodeString(""))) {
                type = 0;
            } else if (chunk.equalsIgnoreCase(Application.decodeString(""))) {
                type = 1;
            } else if (chunk.equalsIgnoreCase(Application.decodeString(""))) {
                type = 2;
            } else if (chunk.equalsIgnoreCase(Application.decodeString(""))) {
                type = 8;
            } else if (chunk.equalsIgnoreCase(Application.decodeString(""))) {
                type = 7;
            } else {
                TSLog.logger.warn(TSLog.error(Application.decodeString("") + chunk));
                continue;
            }
            result.add(type);
        }
        return result;
    }

    private static JSONObject getProviderSettings() {
        return providerSettings;
    }

    private static boolean isLocationEnabled() {
        return locationEnabled;
    }

    // Returns whatever LicenseChecker.isLicensed reports.
    public static boolean isProviderEnabled(Context context) {
        return LicenseChecker.isLicensed(context);
    }

    // Needs both the flag and a non-zero interval. Either field being null fails on unboxing.
    private static boolean shouldUseActivityRecognition() {
        return activityRecognitionOn && activityRecognitionInterval != 0;
    }

    private static Integer getSessionCount() {
        return SettingsManager.sessionCount;
    }

    // Its only action here is LicenseChecker.verifyLicense.
    public static void startLocationService(Context context) {
        LicenseChecker.verifyLicense(context);
    }

    private static JSONArray getGeofencesJson() {
        return SettingsManager.geofencesJson;
    }

    private static String getTokenValue() {
        return tokenValue;
    }

    /**
     * Compares a hash of the package name with the key stored in the
     * manifest meta-data.
     */
    private static boolean verifySignature(Context context) {
        // Stored before any exit, so reportFailure sees the current build's flag.
        debuggable = isDebuggableApp(context);
        final String thisPackage = context.getPackageName();
        // A null result means the meta-data is missing, which takes the first failure branch.
        final String result = readMetaData(context);
        String message, title;
        if (result == null) {
            title = Application.decodeString("");
            message = Application.decodeString("");
        } else {
            MessageDigest messageDigest = null;
            try {
                // The algorithm name comes from a decoded string. If no provider supplies it, the
                // digest stays null and the hash comparison is skipped.
                messageDigest = MessageDigest.getInstance(Application.decodeString(""));
            } catch (Exception e) {
                // Without a digest the check fails silently.
            }
            if (messageDigest != null) {
                // Marked as soon as a digest exists, before the comparison and whatever its
                // outcome.
                setContextChecked();
                try {
                    // The package name is followed by two decoded strings and encoded with a
                    // decoded charset name. An encoding error is caught below.
                    final byte[] packageBytes = messageDigest.digest((thisPackage + Application.decodeString("")
                            + Application.decodeString("")).getBytes(Application.decodeString("")));
                    // The field width inserted into the format is twice the byte count, for
                    // example 64 for a 32-byte digest. BigInteger with signum 1 reads the bytes as
                    // non-negative.
                    String packageHash = String.format(Application.decodeString("") + (2 * packageBytes.length) + Application.decodeString(""), new BigInteger(1, packageBytes));
                    // A match returns at once, so no failure is reported. The comparison ignores
                    // case.
                    if (packageHash.equalsIgnoreCase(result)) return true;
                } catch (Exception e) {
                    TSLog.logger.error(TSLog.error(Application.decodeString("")));
                }
            }
            // Reached on a mismatch, when no digest is available, or when hashing throws. The
            // message is the package name.
            title = Application.decodeString("");
            message = thisPackage;
        }
        reportFailure(title, message);
        return false;
    }

    private static boolean isHeadless() {
        return SettingsManager.headless;
    }

    private static boolean isTracking() {
        return SettingsManager.tracking;
    }

    private static boolean isLowPower() {
        return SettingsManager.lowPower;
    }

    private static long getLastMotionTime() {
        return SettingsManager.lastMotionTime;
    }

    // Only keys already stored in preferences are included, so unset settings are left out rather
    // than shown with their defaults.
    private static JSONObject buildSettingsJson() {
        JSONObject response = new JSONObject();
        for (int i = 0; i < settingsList.size(); i++) {
            Setting setting = settingsList.get(i);
            if (prefs.contains(setting.key)) {
                Object value = readSetting(setting);
                if (setting.type == 2) {
                    // Going through Float's string form keeps the short decimal. For example, 0.1f
                    // becomes 0.1 rather than 0.10000000149011612.
                    value = Double.valueOf(value.toString());
                }
                try {
                    response.put(setting.key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                    TSLog.logger.error(TSLog.error(Application.decodeString("") + setting.key + Application.decodeString("")), e);
                }
            }
        }
        return response;
    }

    private static Integer getBatchCount() {
        return SettingsManager.batchCount;
    }

    private static Integer getPendingCount() {
        return SettingsManager.pendingCount;
    }

    private static float getSpeedThreshold() {
        return SettingsManager.speedThreshold;
    }

    private static Integer getSampleCount() {
        return SettingsManager.sampleCount;
    }

    private static boolean isSettingsLoaded() {
        return settingsLoaded;
    }

    private static boolean isSilentMode() {
        return SettingsManager.silentMode;
    }

    // adjustDistance calls this, so paused needs a value before any distance is computed.
    private static boolean isPaused() {
        return SettingsManager.paused;
    }

    private static boolean isBatteryLow() {
        return SettingsManager.batteryLow;
    }

    private static boolean isScheduleEnabled() {
        return SettingsManager.scheduleEnabled;
    }

    private static long getHeartbeatDelay() {
        return SettingsManager.heartbeatDelay;
    }

    private static float getBaseDistance() {
        return SettingsManager.baseDistance;
    }

    private static String getSessionId() {
        return SettingsManager.sessionId;
    }

    private static float getMultiplier() {
        return SettingsManager.multiplier;
    }

    private static ArrayList<Integer> getActivityTypes() {
        return SettingsManager.activityTypes;
    }

    private static boolean isRegistered() {
        return SettingsManager.registered;
    }

    private static String getApiKey() {
        return apiKey;
    }

    private static boolean isSilentOverride() {
        return SettingsManager.silentOverride;
    }

    private static void noop() {
    }

    private static JSONObject getHeadersJson() {
        return headersJson;
    }

    // The only public read of applyJsonSettings' completion flag.
    public static boolean isSettingsApplied() {
        return settingsApplied;
    }

    private static long getLastSyncTime() {
        return lastSyncTime;
    }

    private static boolean isSessionIdEmpty() {
        return sessionId.equalsIgnoreCase(Application.decodeString(""));
    }

    private static boolean isBootCompleted() {
        return bootCompleted;
    }

    // The settings JSON is printed with an indent of 2, between a header and a decoded footer, as
    // one info log entry. If printing fails, only the header and footer are logged.
    private static void logSettings() {
        StringBuffer log = new StringBuffer(4096);
        log.append(TSLog.header(Application.decodeString("")));
        try {
            log.append(buildSettingsJson().toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        log.append(Application.decodeString(""));
        TSLog.logger.info(log.toString());
    }

    private static boolean isDelayed() {
        return SettingsManager.delayed;
    }

    // A setting is rewritten when its key is missing or when keepExisting is false. For a stored
    // key with keepExisting set, neither the field nor the preference changes here, so the field
    // keeps whatever it held before.
    private static void writeDefaults() {
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < settingsList.size(); i++) {
            Setting setting = settingsList.get(i);
            if (!prefs.contains(setting.key) || !setting.keepExisting) {
                // As in applyJsonSettings, the field gets the setter's result while preferences
                // get the raw default.
                Object value = invokeSettingMethod(setting.defaultValue, setting);
                setFieldValue(value, setting);
                writeSetting(setting.defaultValue, setting, editor);
            }
        }
        editor.apply();
    }

    private static boolean isStopped() {
        return SettingsManager.stopped;
    }

    // Only verifySignature calls this, once a digest is available.
    private static void setContextChecked() {
        contextChecked = true;
    }

    private static boolean isAirplaneModeAllowed() {
        return airplaneModeAllowed;
    }

    private static boolean isPowerSaveMode() {
        return SettingsManager.powerSaveMode;
    }

    private static boolean isDeviceIdle() {
        return SettingsManager.deviceIdle;
    }
}
