/*
 * Keeps the location manager's configuration in static fields of this class and mirrors them into
 * SharedPreferences. Each Setting in settingsList carries a key that must equal a static field
 * name here, a type code, a default, an optional setter method name and an optional minimum, and
 * reflection joins the key to its field and the setter name to a declared method. loadFromJson
 * applies values from a JSON object by clamping them, passing them through setters, storing them
 * in fields and preferences, and recording changedKeys. writeDefaults seeds fields and preferences
 * from defaults, and buildSettingsJson reads stored values back. A separate check compares a
 * manifest meta-data value with a digest of the package name and posts a SettingsFailureEvent when
 * they differ.
 */
package com.dorbefen.locationmanager.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Priority;
import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.ops.BGOps;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides access to shared preferences.
 */
public class Settings {

    // Setting value types
    private static final int TYPE_STRING = 0;
    private static final int TYPE_INTEGER = 1;
    private static final int TYPE_FLOAT = 2;
    private static final int TYPE_BOOLEAN = 3;
    private static final int TYPE_LONG = 4;
    /**
     * The two JSON types are stored in preferences as their toString text and are parsed back by
     * readPreference.
     */
    private static final int TYPE_JSON_OBJECT = 5;
    private static final int TYPE_JSON_ARRAY = 6;

    public static final String DEFAULT_ENVIRONMENT = Application.decode("");
    /**
     * The live filter value is kept in currentDistanceFilter, which setDistanceFilter writes; this
     * constant is left unchanged by that setter.
     */
    public static final Float distanceFilter = 100.0F;
    public static final String DEFAULT_LOG_TAG = Application.decode("");
    public static final String DEFAULT_BASE_URL = Application.decode("");

    /**
     * Registry walked in list order by writeDefaults, buildSettingsJson and loadFromJson; every
     * entry's key must match a declared static field, because setFieldValue finds the field by
     * that name.
     */
    public static ArrayList<Setting> settingsList = new ArrayList<>();
    /**
     * Cleared at the start of each loadFromJson and then filled with each key that pass applied;
     * isChangedKey answers from it.
     */
    public static ArrayList<String> changedKeys = new ArrayList<>();

    /**
     * Backing store for every read and write here; each method that edits or reads preferences
     * dereferences it, so it must be assigned before any of them runs.
     */
    private static SharedPreferences preferences;

    /**
     * Set through setLoaded; shouldTrack is true only while this is false.
     */
    private static boolean loadedFlag;
    /**
     * Set by markBusy inside verifySignature as soon as a digest instance is obtained; it is one
     * of the three flags refreshSettings tests.
     */
    private static boolean busy;
    private static boolean cacheDirty;
    /**
     * When true, refreshSettings runs only the signature check and skips writing defaults.
     */
    private static boolean forceRefresh;
    /**
     * Becomes true in readMetaDataKey when the manifest meta-data holds the looked-up key.
     */
    private static boolean hasMetaData;
    /**
     * Refreshed at the start of verifySignature; when true, reportFailure replaces both the source
     * and the message before logging and posting.
     */
    private static boolean debuggableApp;
    /**
     * Becomes true at the end of loadFromJson, and no method in this class sets it back to false.
     */
    private static boolean settingsApplied;

    private static final String PREFERENCES_KEY = Application.decode("");

    public static final Float DEFAULT_SPEED_OVERRIDE = 10.0F;
    public static final int DEFAULT_NOTIFICATION_PRIORITY = 0;
    public static final long DEFAULT_POLL_INTERVAL = 1000L;
    public static final long DEFAULT_SYNC_DELAY = 10000L;
    public static final long DEFAULT_MIN_POLL_INTERVAL = 1000L;
    public static final boolean DEFAULT_AUTO_SYNC = true;
    public static final Integer DEFAULT_HEARTBEAT_INTERVAL = 60;
    public static final boolean DEFAULT_DEBUG_LOGGING = false;
    public static final Float DEFAULT_SPEED_MULTIPLIER = 1.0F;
    public static final long DEFAULT_TIMESTAMP = 0L;
    public static final int DEFAULT_LOCATION_TIMEOUT = 25;
    public static final Integer DEFAULT_STOP_TIMEOUT = 25;
    public static final long DEFAULT_RETRY_DELAY = 5L;
    public static final float DEFAULT_CURRENT_DISTANCE_FILTER = 100.0F;
    public static final Boolean DEFAULT_SCHEDULE_ACTIVE = false;
    public static final long DEFAULT_ACTIVITY_INTERVAL = 10000L;
    public static final int DEFAULT_ACTIVITY_CONFIDENCE = 75;
    public static final String DEFAULT_USER_AGENT = Application.decode("");
    public static final boolean DEFAULT_START_ON_BOOT = false;
    public static final int DEFAULT_SYNC_INTERVAL = 0;
    public static final boolean DEFAULT_FOREGROUND_MODE = false;
    public static final int DEFAULT_LOG_RETENTION_DAYS = 1;
    public static final int DEFAULT_MAX_DAILY_RECORDS = -1;
    public static final String DEFAULT_ACCOUNT_ID = "";
    public static final String DEFAULT_NOTIFICATION_TITLE = Application.decode("");
    public static final boolean DEFAULT_STOP_ON_TERMINATE = true;
    public static final Integer DEFAULT_LOCATION_AGE = 0;
    public static final boolean DEFAULT_HEADLESS_MODE = false;
    public static final int DEFAULT_DAILY_THROTTLE_DISTANCE = -1;
    public static final String DEFAULT_NOTIFICATION_TEXT = Application.decode("");
    public static final String DEFAULT_SESSION_ID = "";
    public static final String DEFAULT_AUTH_TOKEN = "";
    public static final String DEFAULT_NOTIFICATION_CHANNEL_NAME = Application.decode("");
    public static final Integer DEFAULT_REQUEST_TIMEOUT = 60000;
    public static final boolean DEFAULT_POWER_SAVE_MODE = false;
    public static final boolean DEFAULT_MOTION_DETECTION = true;
    public static final boolean DEFAULT_HIGH_ACCURACY = false;
    public static final boolean DEFAULT_SILENT_MODE = false;
    public static final int DEFAULT_MIN_UPDATE_DELAY = -1;
    public static final boolean DEFAULT_NOTIFIED = false;
    /**
     * Aliases DEFAULT_LOCATION_AGE, so both defaults are 0 and changing that one changes this one
     * too.
     */
    public static final Integer DEFAULT_LOG_TIMESTAMP_MODE = DEFAULT_LOCATION_AGE;
    public static final String DEFAULT_TRACKING_ID = "";
    public static final String DEFAULT_NOTIFICATION_CHANNEL_ID = Application.decode("");
    public static final String DEFAULT_OVERRIDE_URL = "";
    public static final String DEFAULT_DEVICE_ID = "";
    /**
     * A null default is allowed for a string setting: writePreference stores null and
     * readPreference passes null as the fallback.
     */
    public static final String DEFAULT_HEADLESS_JOB_SERVICE = null;
    public static final int DEFAULT_LOG_LEVEL = 5;
    public static final int DEFAULT_MAX_HISTORY = 3;

    /**
     * Most of the live fields below start as null, so the getters that unbox them throw
     * NullPointerException until writeDefaults or loadFromJson assigns them.
     */
    public static Boolean syncEnabled;
    public static Boolean trackingEnabled;
    public static String environment;
    public static Boolean autoStart;
    public static Float speedOverride;
    public static Float currentDistanceFilter;
    public static Integer locationAge;
    public static Float accuracyMultiplier;
    public static Long lastHeartbeat;
    public static Long lastUpdateTime;
    public static Integer heartbeatInterval;
    public static Long lastBootTime;
    public static Boolean highAccuracy;
    public static Float speedMultiplier;
    public static Boolean autoSync;
    public static Long pollInterval;
    public static Integer stopTimeout;
    public static ArrayList<Integer> activityTypeList;
    public static Boolean stopOnTerminate;
    public static Integer minUpdateDelay;
    public static Long lastSyncTime;
    public static Boolean startOnBoot;
    public static Boolean geofencesEnabled;
    public static Integer syncInterval;
    public static Integer activityRecognitionInterval;
    public static String trackingId;
    public static String deviceId;
    public static Boolean enabled;
    public static Integer maxDailyRecords;
    public static Boolean heartbeatEnabled;
    public static Integer requestTimeout;

    public static JSONObject mergedSettings;
    public static JSONObject localSettings;
    public static JSONObject remoteSettings;

    public static String authToken;
    public static String sessionId;
    public static String accountId;
    public static String logTag;
    public static Integer logRetentionDays;
    public static Long lastLocationTimestamp;
    public static Boolean motionDetectionEnabled;
    public static Boolean foregroundMode;
    public static Boolean debugLogging;
    public static Integer logTimestampMode;
    public static Boolean powerSaveMode;
    public static Boolean providerEnabled;
    public static Boolean moving;
    public static Boolean scheduleEnabled;
    public static Boolean notified;
    public static Boolean headlessMode;
    public static Integer notificationPriority;
    public static Boolean oreoOrLater;
    public static Integer locationTimeout;
    public static String notificationTitle;
    public static String notificationText;
    public static String userAgent;
    public static String baseUrl;
    public static String overrideUrl;
    public static String notificationChannelId;

    public static JSONArray pendingEvents;

    public static String notificationChannelName;
    public static Boolean silentMode;
    public static String headlessJobService;
    public static Integer dailyThrottleDistanceLimit;
    /**
     * These three start with their defaults, so getLogLevel and getMaxHistory return a value even
     * before any load, and loadFromJson can pass them to TSLog.
     */
    public static Boolean scheduleActive = DEFAULT_SCHEDULE_ACTIVE;
    public static Integer logLevel = DEFAULT_LOG_LEVEL;
    public static Integer maxHistory = DEFAULT_MAX_HISTORY;

    /**
     * For each registered setting, an entry already in preferences whose preserveExisting is true
     * is left untouched; every other entry gets its default passed through the setter into the
     * field, and the default is written to the editor. A single apply at the end commits all of
     * these writes together.
     */
    private static void writeDefaults() {
        SharedPreferences.Editor editor = preferences.edit();
        for (int i=0;i<settingsList.size();i++) {
            Setting setting = settingsList.get(i);
            // Don't write existing setting if not forcing update.
            if (preferences.contains(setting.key) && setting.preserveExisting) { continue; }
            Object value = resolveMethodValue(setting.defaultValue, setting);
            setFieldValue(value, setting);
            // The raw default is stored, not the setter's result, so preferences keep the value
            // before any adjustment made by the setter.
            writePreference(setting.defaultValue, setting, editor);
        }
        editor.apply();

    }
    /**
     * Uses getDeclaredField with the setting key and sets the field with a null receiver, which
     * works because these fields are static. If the field is missing or cannot be accessed, the
     * error is logged and the field keeps its old value.
     */
    private static void setFieldValue(Object value, Setting setting) {
        try {
            Field field = Settings.class.getDeclaredField(setting.key);
            field.set(null, value);
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(Application.decode("") + setting.key));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(Application.decode("") + setting.key));
            e.printStackTrace();
        }
    }

    /**
     * Casts the value to the boxed type for the setting's type code. A type code outside this
     * switch writes nothing. For strings, putString with null is treated by the editor as removing
     * the key.
     */
    private static void writePreference(Object value, Setting setting, SharedPreferences.Editor editor) {
        switch(setting.type) {
            case TYPE_FLOAT:
                editor.putFloat(setting.key, (Float) value);
                break;
            case TYPE_INTEGER:
                editor.putInt(setting.key, (Integer) value);
                break;
            case TYPE_LONG:
                editor.putLong(setting.key, (Long) value);
                break;
            case TYPE_BOOLEAN:
                editor.putBoolean(setting.key, (Boolean) value);
                break;
            case TYPE_STRING:
                editor.putString(setting.key, (value != null) ? value.toString() : null);
                break;
            case TYPE_JSON_ARRAY:
            case TYPE_JSON_OBJECT:
                editor.putString(setting.key, value.toString());
                break;
        }
    }

    /**
     * Returns the stored value, or the default when the key is absent. A JSON value that fails to
     * parse becomes an empty object or array. If the stored type differs from the registered one,
     * for example a float stored under an integer setting, getInt throws ClassCastException and
     * the default is returned instead.
     */
    private static Object readPreference(Setting setting) {
        Object value = null;
        try {
            switch (setting.type) {
                case TYPE_FLOAT:
                    return preferences.getFloat(setting.key, (Float) setting.defaultValue);
                case TYPE_INTEGER:
                    return preferences.getInt(setting.key, (Integer) setting.defaultValue);
                case TYPE_LONG:
                    return preferences.getLong(setting.key, (Long) setting.defaultValue);
                case TYPE_BOOLEAN:
                    return preferences.getBoolean(setting.key, (Boolean) setting.defaultValue);
                case TYPE_STRING:
                    return preferences.getString(setting.key, (setting.defaultValue != null) ? setting.defaultValue.toString() : null);
                case TYPE_JSON_OBJECT:
                    try {
                        value = new JSONObject(preferences.getString(setting.key, setting.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.decode("") + setting.key));
                        value = new JSONObject();
                        e.printStackTrace();
                    }
                    return value;
                case TYPE_JSON_ARRAY:
                    try {
                        value = new JSONArray(preferences.getString(setting.key, setting.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.decode("") + setting.key));
                        value = new JSONArray();
                        e.printStackTrace();
                    }
                    return value;
            }
        } catch (ClassCastException e) {
            TSLog.logger.warn(TSLog.warn(Application.decode("") + setting.key + Application.decode("")));
            value = setting.defaultValue;
        }
        return value;
    }

    /**
     * Passes the value through the setting's setter method, when it has one.
     */
    private static Object resolveMethodValue(Object value, Setting setting) {
        // A null input falls back to the default before any setter runs, so setters never receive
        // null unless the default itself is null.
        if (value == null) {
            value = setting.defaultValue;
        }
        if (setting.setter == null) { return value; }

        Object result = null;
        Method method = null;

        try {
            // The setter must declare exactly the boxed parameter class; a method that takes a
            // primitive such as long is not found by a lookup for Long.class. Boolean and JSON
            // settings have no case here, so their values pass through unchanged.
            switch(setting.type) {
                case TYPE_FLOAT: {
                    method = Settings.class.getDeclaredMethod(setting.setter, Float.class);
                    break;
                }
                case TYPE_INTEGER: {
                    method = Settings.class.getDeclaredMethod(setting.setter, Integer.class);
                    break;
                }
                case TYPE_LONG: {
                    method = Settings.class.getDeclaredMethod(setting.setter, Long.class);
                    break;
                }
                case TYPE_STRING: {
                    method = Settings.class.getDeclaredMethod(setting.setter, String.class);
                    break;
                }
            }

            if (method != null) {
                // Needed because the setters in this class are private.
                method.setAccessible(true);
                // The receiver argument is ignored for a static method.
                result = method.invoke(Settings.class, value);
                // A void setter answers null: keep the value it was given.
                if (result == null) { result = value; }
            } else {
                result = value;
            }
        } catch (NoSuchMethodException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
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

    private static Object readJsonValue(JSONObject config, Setting setting) throws JSONException {
        // loadFromJson checks has() first, so this get does not hit a missing key on that path.
        Object value = config.get(setting.key);
        // JSONObject.NULL equals null.
        if (value.equals(null)) {
            return setting.defaultValue;
        }
        try {
            // Each numeric value is read again through its typed getter. getDouble is narrowed to
            // float, and getInt and getLong drop any fraction, so 2.7 becomes 2. String and JSON
            // settings keep the raw object returned by get.
            switch (setting.type) {
                case TYPE_FLOAT:
                    value = Float.valueOf(
                            (float) config.getDouble(setting.key)
                    );
                    break;
                case TYPE_INTEGER:
                    value = Integer.valueOf(
                            config.getInt(setting.key)
                    );
                    break;
                case TYPE_LONG:
                    value = Long.valueOf(
                            config.getLong(setting.key)
                    );
                    break;
                case TYPE_BOOLEAN:
                    value = Boolean.valueOf(
                            config.getBoolean(setting.key)
                    );
                    break;
            }
        } catch (NumberFormatException e) {
            TSLog.logger.warn(TSLog.warn(Application.decode("") + setting.key + Application.decode("") + value + Application.decode("") + setting.defaultValue + Application.decode("")));
            return setting.defaultValue;
        }

        // With no minimum, the converted value is returned as it is.
        if (setting.minValue == null) {
            return value;
        }

        // Diff value and minValue.  Which is smaller?
        Object minValue = null;
        // The casts assume minValue has the same boxed type as the setting. A value equal to the
        // minimum passes, while a smaller one is replaced: a long setting with minimum 1000 given
        // 500 returns 1000 and logs a warning.
        switch (setting.type) {
            case TYPE_INTEGER:
                if (((Integer) value) < ((Integer) setting.minValue)) {
                    minValue = setting.minValue;
                }
                break;
            case TYPE_FLOAT:
                if (((Float) value) < ((Float) setting.minValue)) {
                    minValue = setting.minValue;
                }
                break;
            case TYPE_LONG:
                if (((Long) value) < ((Long) setting.minValue)) {
                    minValue = setting.minValue;
                }
                break;
        }

        // Is there a min value to protect this setter?  If so, employ it.
        if (minValue != null)  {
            TSLog.logger.warn(TSLog.warn(Application.decode("") + setting.key + Application.decode("") + value + Application.decode("") + minValue));
            return minValue;
        }
        return value;
    }


    /**
     * Test to see if this app is debuggable.
     *
     * @param context Application context.
     *
     * @return boolean true when app is debuggable.
     */
    private static boolean isDebuggableApp(Context context) {
        // Reads a mask from an ApplicationInfo field looked up by name and tests it against this
        // package's flags. Because the field is static, the argument given to getInt is ignored.
        // Any lookup failure gives false.
        String thisPackage = context.getPackageName();
        try {
            Field flagsField = ApplicationInfo.class.getDeclaredField(Application.decode(""));
            ApplicationInfo info;

            info = context.getPackageManager().getApplicationInfo(thisPackage, 0);
            return (info.flags & flagsField.getInt(flagsField)) != 0;

        } catch (PackageManager.NameNotFoundException e) {
            // Ignore
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        }
        return false;
    }

    /**
     * Display a boxed message on the log and post a SettingsFailureEvent.
     */
    private static void reportFailure(String source, String message) {
        // The replacement happens before both the log and the event, so subscribers receive the
        // replaced text as well.
        if (debuggableApp) {
            source = Application.decode("");
            message = Application.decode("");
        }
        StringBuffer sb = new StringBuffer();
        sb.append(TSLog.header(source));
        sb.append(TSLog.boxRow(message));

        String log = sb.toString();
        Log.i(Application.decode(""), log);
        SettingsFailureEvent event = new SettingsFailureEvent(source, message);
        // Posted on the default EventBus, so any registered subscriber to SettingsFailureEvent
        // receives it.
        EventBus.getDefault().post(event);
    }

    ////////////////////////////////////////////////////////
    //
    // Conditionals
    //
    ///////////////////////////////////////////////////////


    private static boolean isAutoSync() {
        // Like the other conditionals, this unboxes the field and throws if it is still null.
        return autoSync;
    }

    private static boolean isHeartbeatEnabled() {
        return heartbeatEnabled;
    }

    private static boolean isHighAccuracy() {
        return highAccuracy;
    }

    private static boolean isMotionDetectionEnabled() {
        return motionDetectionEnabled;
    }

    private static boolean isStartOnBoot() {
        return startOnBoot;
    }

    private static boolean isStopOnTerminate() {
        return stopOnTerminate;
    }

    private static boolean hasGeofences() {
        // The && short-circuits, so activityRecognitionInterval is unboxed only when
        // geofencesEnabled is true.
        return geofencesEnabled && activityRecognitionInterval != 0;
    }

    private static boolean shouldTrack() {
        // Calling setLoaded(true) makes this false even while enabled is true.
        return enabled && !loadedFlag;
    }

    private static boolean isTracking() {
        return trackingEnabled;
    }

    private static boolean isProviderEnabled() {
        return providerEnabled;
    }

    private static boolean isMoving() { return moving; }

    private static boolean isNotified() {
        return notified;
    }

    private static boolean getSyncEnabled() {
        return syncEnabled;
    }

    private static boolean isDebugLogging() {
        return debugLogging;
    }

    private static boolean isForegroundMode() {
        return foregroundMode;
    }

    private static boolean isPowerSaveMode() {
        return powerSaveMode;
    }

    private static boolean isLoaded() {
        return loadedFlag;
    }

    public static boolean isSettingsApplied() {
        return settingsApplied;
    }

    ////////////////////////////////////////////////////////
    //
    // End conditionals
    //
    ///////////////////////////////////////////////////////


    ////////////////////////////////////////////////////////
    //
    // Getters (Preferences)
    //
    ///////////////////////////////////////////////////////

    private static ArrayList<Integer> getActivityTypeList() {
        return activityTypeList;
    }

    private static String getDeviceId() {
        // Falls back to a fixed string while no device id has been set.
        return (deviceId != null) ? deviceId : Application.decode("");
    }

    private static long getPollInterval() {
        return pollInterval;
    }

    private static int getLogLevel() {
        return logLevel;
    }

    private static float getCurrentDistanceFilter() {
        return currentDistanceFilter;
    }

    private static Integer getMaxDailyRecords() {
        return maxDailyRecords;
    }

    private static Integer getDailyThrottleDistance() {
        return dailyThrottleDistanceLimit;
    }

    private static JSONArray getPendingEvents() {
        return pendingEvents;
    }

    private static Integer getNotificationPriority() {
        return notificationPriority;
    }

    private static String getNotificationChannelId() {
        return notificationChannelId;
    }

    private static String getNotificationText() {
        return notificationText;
    }

    private static String getNotificationTitle() {
        return notificationTitle;
    }

    private static JSONObject getMergedSettings() {
        return mergedSettings;
    }

    private static Integer getStopTimeout() {
        return stopTimeout;
    }

    private static Integer getLocationAge() {
        return locationAge;
    }

    private static long getLastLocationTimestamp() {
        return lastLocationTimestamp;
    }

    private static Float getSpeedOverride() {
        return speedOverride;
    }
    private static Integer getLocationTimeout() {
        return locationTimeout;
    }
    private static Integer getMinUpdateDelay() {
        return minUpdateDelay;
    }

    private static String getLogTag() {
        // Accepts only two tag values, compared without regard to case. Any other value is logged
        // and then overwritten in the field itself, not only in the returned value.
        if (!logTag.equalsIgnoreCase(Application.decode("")) && !logTag.equalsIgnoreCase(Application.decode(""))) {
            TSLog.logger.warn(TSLog.warn(Application.decode("") + logTag));
            logTag = Application.decode("");
        }
        return logTag;
    }

    private static JSONObject getLocalSettings() {
        return localSettings;
    }

    private static JSONObject getRemoteSettings() {
        return remoteSettings;
    }

    private static String getAccountId() {
        // An empty account id is returned as null, so callers see null rather than an empty
        // string.
        return (accountId.isEmpty()) ? null : accountId;
    }

    private static String getSessionId() {
        // Like getAccountId, an empty session id is returned as null.
        return (sessionId.isEmpty()) ? null : sessionId;
    }

    private static String getAuthToken() {
        return authToken;
    }

    private static long getLastHeartbeat() {
        return lastHeartbeat;
    }

    private static long getLastUpdateTime() {
        return lastUpdateTime;
    }

    private static long getLastSyncTime() {
        return lastSyncTime;
    }

    private static Integer getHeartbeatInterval() {
        return heartbeatInterval;
    }

    private static long getLastBootTime() {
        return lastBootTime;
    }

    private static int getMaxHistory() {
        return maxHistory;
    }

    private static int getSyncInterval() {
        return syncInterval;
    }

    private static int getRequestTimeout() {
        return requestTimeout;
    }

    private static Integer getActivityRecognitionInterval() {
        return activityRecognitionInterval;
    }

    private static Integer getLogRetentionDays() {
        return logRetentionDays;
    }

    private static Integer getLogTimestampMode() {
        return logTimestampMode;
    }

    private static boolean isHeadlessMode() {
        return headlessMode;
    }

    private static boolean isSilent() {
        return silentMode;
    }

    private static float getAccuracyMultiplier() {
        return accuracyMultiplier;
    }

    private static boolean isAutoStart() {
        return autoStart;
    }

    private static String getBaseUrl() {
        return baseUrl;
    }

    // The override URL wins when it is set.
    private static String getUrl() {
        // With the empty default override, this returns baseUrl.
        return !overrideUrl.isEmpty() ? overrideUrl : baseUrl;
    }

    private static String getUserAgent() {
        return userAgent;
    }

    private static String getHeadlessJobService() {
        return headlessJobService;
    }

    private static String getTrackingId() {
        return trackingId;
    }

    private static String getEnvironment() {return environment;}

    private static boolean isProduction() {
        // The comparison ignores case, and a null environment throws.
        return environment.equalsIgnoreCase(Application.decode(""));
    }

    private static Boolean isChangedKey(String key) {
        return changedKeys.contains(key);
    }

    // Scales the current distance filter by the input rounded to steps of 5.
    private static float scaledDistanceFilter(float rawDistanceFilter) {
        // The steps are floor(raw/5 + 0.5), and the result is the filter plus filter times
        // speedMultiplier times steps. With a filter of 100 and a multiplier of 1, a raw value of
        // 12 gives 2 steps and 300, and 13 gives 3 steps and 400. A raw value of zero or less, or
        // high accuracy, returns the plain filter.
        return (rawDistanceFilter <= 0 || isHighAccuracy()) ? currentDistanceFilter : (currentDistanceFilter + ((currentDistanceFilter * speedMultiplier) * Math.max(0, (float) (Math.floor((rawDistanceFilter / 5.0) + 0.5) * 5.0 / 5.0))));
    }

    private static float getSpeedMultiplier() {
        return speedMultiplier;
    }

    private static String getNotificationChannelName() {
        return notificationChannelName;
    }

    private static boolean isScheduleEnabled() {
        return scheduleEnabled;
    }

    private static boolean isScheduleActive() {
        return scheduleActive;
    }

    private static boolean isOreoOrLater() {
        // On API 26 and above this stores true. On older releases the field is returned unchanged,
        // so it must already hold a value there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            oreoOrLater = true;
        }
        return oreoOrLater;
    }

    ////////////////////////////////////////////////////////
    //
    // Setters (Preferences)
    //
    ///////////////////////////////////////////////////////

    private static void setMinUpdateDelay(Integer minUpdateDelay) {
        Settings.minUpdateDelay = minUpdateDelay;
    }

    /**
     * Each persisting setter like this one opens its own editor and applies right away, separate
     * from the batched writes in loadFromJson and writeDefaults.
     */
    private static void setLastLocationTimestamp(long lastLocationTimestamp) {
        Settings.lastLocationTimestamp = lastLocationTimestamp;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(Application.decode(""), Settings.lastLocationTimestamp);
        editor.apply();
    }

    private static void setTracking(Boolean trackingEnabled) {
        SharedPreferences.Editor editor = preferences.edit();
        Settings.trackingEnabled = trackingEnabled;
        editor.putBoolean(Application.decode(""), trackingEnabled);
        editor.apply();
    }

    private static void setSyncEnabled(boolean syncEnabled) {
        Settings.syncEnabled = syncEnabled;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(Application.decode(""), syncEnabled);
        editor.apply();
    }

    private static void setTrackingId(String trackingId) {
        Settings.trackingId = trackingId;
    }

    private static void setEnvironment(String environment) {
        Settings.environment = environment;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(Application.decode(""), Settings.environment);
        editor.apply();

    }

    private static void setAutoStart(boolean autoStart) {
        Settings.autoStart = autoStart;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(Application.decode(""), autoStart);
        editor.apply();
    }

    /**
     * Updates only the field; nothing is written to preferences.
     */
    private static void setDistanceFilter(float distanceFilter) {
        Settings.currentDistanceFilter = distanceFilter;
    }

    private static void setSpeedOverride(Float speedOverride) {
        Settings.speedOverride = speedOverride;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat(Application.decode(""), Settings.speedOverride);
        editor.apply();
    }

    private static void setLoaded(boolean loaded) {Settings.loadedFlag = loaded;}

    private static void markBusy() {busy = true;}

    // Maps an accuracy setting to a location request priority code.
    private static Integer toLocationPriority(Integer accuracy) {
        // A null accuracy throws on unboxing. Values -2, -1 and 0 map to high accuracy, 10 to
        // balanced, 100 to low power, and 1000 or 3000 to passive. Any other value, such as 5,
        // falls through to balanced.
        int value = accuracy;
        if (value == -2 || value == -1 || value == 0) {
            return Priority.PRIORITY_HIGH_ACCURACY;
        }
        if (value == 10) {
            return Priority.PRIORITY_BALANCED_POWER_ACCURACY;
        }
        if (value == 100) {
            return Priority.PRIORITY_LOW_POWER;
        }
        if (value == 1000 || value == 3000) {
            return Priority.PRIORITY_PASSIVE;
        }
        return Priority.PRIORITY_BALANCED_POWER_ACCURACY;
    }

    private static Integer normalizePriority(Integer priority) {
        int value = priority;
        switch (value) {
            case -2:
            case -1:
            case 0:
            case 1:
            case 2:
                return value;
            default:
                return priority;
        }
    }

    // Turns a list of activity names into activity type codes; unknown names are logged and skipped.
    private static ArrayList<Integer> parseActivityTypes(String value) {
        ArrayList<Integer> list = new ArrayList<>();
        // The replaceAll and split arguments are regular expressions. Results keep the input order
        // and keep duplicates, and names are matched without regard to case.
        for (String name : Arrays.asList(value.replaceAll(Application.decode(""), "").split(Application.decode("")))) {
            int type;
            if (name.equalsIgnoreCase(Application.decode(""))) {
                type = DetectedActivity.IN_VEHICLE;
            } else if (name.equalsIgnoreCase(Application.decode(""))) {
                type = DetectedActivity.ON_BICYCLE;
            } else if (name.equalsIgnoreCase(Application.decode(""))) {
                type = DetectedActivity.ON_FOOT;
            } else if (name.equalsIgnoreCase(Application.decode(""))) {
                type = DetectedActivity.RUNNING;
            } else if (name.equalsIgnoreCase(Application.decode(""))) {
                type = DetectedActivity.WALKING;
            } else {
                TSLog.logger.warn(TSLog.error(Application.decode("") + name));
                continue;
            }
            list.add(type);
        }
        return list;
    }

    private static void buildLog() {
        // The header, the settings JSON indented two spaces and a trailer are sent as one info
        // entry. If serialization fails, the header and trailer are still logged.
        StringBuffer sb = new StringBuffer(4 * 1024);
        sb.append(TSLog.header(Application.decode("")));
        JSONObject json = buildSettingsJson();

        try {
            sb.append(json.toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sb.append(Application.decode(""));
        TSLog.logger.info(sb.toString());
    }
    private static JSONObject buildSettingsJson() {
        JSONObject config = new JSONObject();
        for (int i=0; i<settingsList.size(); i++) {
            Setting setting = settingsList.get(i);
            // Only keys present in preferences are included, so settings never stored are left out
            // rather than shown with their defaults.
            if (preferences.contains(setting.key)) {
                Object value = readPreference(setting);
                if (setting.type == TYPE_FLOAT) {
                    // Going through the string keeps the printed float form: 0.1f becomes 0.1,
                    // whereas a direct widening would give 0.10000000149011612. A NaN would make
                    // put throw, which is caught below and logged.
                    value = Double.valueOf(value.toString());
                }
                try {
                    config.put(setting.key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                    TSLog.logger.error(TSLog.error(Application.decode("") + setting.key + Application.decode("")), e);
                }
            }
        }
        return config;
    }

    private static void loadFromJson(JSONObject config) {

        // Keys missing from config, or marked skipLoad, keep their current field and stored
        // values; they are not reset to defaults.
        changedKeys.clear();
        SharedPreferences.Editor editor = preferences.edit();
        for (int j = 0; j < settingsList.size(); j++) {
            Setting setting = settingsList.get(j);

            if (setting.skipLoad || !config.has(setting.key)) {
                continue;
            }
            try {
                // The value is clamped first, then passed through the setter into the field. A
                // JSONException skips only this key, and the loop carries on.
                Object value = readJsonValue(config, setting);
                setFieldValue(resolveMethodValue(value, setting), setting);
                // The clamped value is stored, not the setter's result.
                writePreference(value, setting, editor);
                changedKeys.add(setting.key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Runs after the loop, so a loaded log level or history size reaches TSLog at once.
        TSLog.setLogLevel(getLogLevel());
        TSLog.setMaxHistory(getMaxHistory());
        // All keys from this pass are committed in one apply, which SharedPreferences performs
        // asynchronously.
        editor.apply();
        settingsApplied = true;
    }

    public static boolean checkPermission(Context context) {return BGOps.checkPermission(context);}

    public static void startLocationService(Context context) {BGOps.startLocationService(context);}

    private static boolean verify(Context context) {
        return verifySignature(context);
    }

    private static void noop() {}

    private static void refreshSettings(Context context) {
        // A forced refresh only runs the signature check. Otherwise a non-debuggable app writes
        // defaults unless busy, cacheDirty and hasMetaData are all true, and a debuggable app does
        // nothing.
        if (forceRefresh) {
            verifySignature(context);
        } else if (!isDebuggableApp(context) && (!busy || !cacheDirty || !hasMetaData)) {
            writeDefaults();
        }
    }

    /**
     * Checks the manifest meta-data key against a digest of the package name.
     * Reports a failure when the key is missing or does not match.
     */
    private static boolean verifySignature(Context context) {
        // Refreshed first so that reportFailure, reached later in this method, sees the current
        // debuggable state.
        debuggableApp = isDebuggableApp(context);

        String pkg = context.getPackageName();
        String signature = readMetaDataKey(context);

        String title;

        // With no key in the meta-data, both the title and the reported package text are replaced
        // before reporting.
        if (signature == null) {
            title = Application.decode("");
            pkg = Application.decode("");
        } else {
            // The labeled block lets a failed digest lookup jump straight to the mismatch title
            // without attempting the comparison.
            check: {
                MessageDigest messageDigest;
                try {
                    messageDigest = MessageDigest.getInstance(Application.decode(""));
                } catch (Exception e) {
                    break check;
                }

                // Marked even when the comparison that follows fails, which affects the test in
                // refreshSettings.
                markBusy();

                try {
                    // The digest input is the package name followed by two fixed strings, encoded
                    // with a named charset.
                    byte[] hash = messageDigest.digest((pkg + Application.decode("") + Application.decode("")).getBytes(Application.decode("")));
                    // The format width term is twice the digest length, and it is applied to the
                    // digest read as a positive BigInteger.
                    String sig = String.format(Application.decode("") + hash.length * 2 + Application.decode(""), new BigInteger(1, hash));

                    // A case-insensitive match returns true, with no log entry and no event.
                    if (sig.equalsIgnoreCase(signature)) { return true; }
                } catch (Exception e) {
                    TSLog.logger.error(TSLog.error(Application.decode("")));
                }
            }
            title = Application.decode("");
        }
        // Every path that does not return true ends here, so a missing key, an unavailable digest,
        // an encoding error or a mismatch each produce exactly one failure report.
        Settings.reportFailure(title, pkg);
        return false;
    }



    private static String readMetaDataKey(Context context) {
        try {
            // GET_META_DATA is needed for metaData to be filled in on the returned
            // ApplicationInfo.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String value = ai.metaData.getString(Application.decode(""));
            // hasMetaData stays unchanged when the key is absent, and a package lookup failure
            // also returns null.
            if (value == null) {return null;}
            hasMetaData = true;
            return value;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static void writeDefaultsIfNeeded() {}
}
