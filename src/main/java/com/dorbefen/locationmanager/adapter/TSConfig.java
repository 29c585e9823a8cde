/*
 * Reads and writes the SDK's flags, tracking mode and plugin registrations in the private
 * SharedPreferences file "TSConfig", so every instance for the same app sees the same values. Each
 * write uses apply(), which updates the in-memory values at once and writes to disk in the
 * background. updateWithJSONObject merges any keys into the same file, so it can also overwrite
 * enabled, isMoving or trackingMode.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * The SDK's persisted configuration: a view on the app's SharedPreferences.
 */
public class TSConfig {
    private static final String PLUGIN_PREFIX = "plugin:";

    private final SharedPreferences prefs;

    /**
     * Builds a new wrapper on every call; the state lives in the preferences, not in this object.
     */
    public static TSConfig getInstance(Context context) {
        return new TSConfig(context.getSharedPreferences("TSConfig", Context.MODE_PRIVATE));
    }

    private TSConfig(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public boolean getEnabled() {
        return prefs.getBoolean("enabled", false);
    }

    public void setEnabled(boolean enabled) {
        prefs.edit().putBoolean("enabled", enabled).apply();
    }

    public boolean getIsMoving() {
        return prefs.getBoolean("isMoving", false);
    }

    public void setIsMoving(boolean isMoving) {
        prefs.edit().putBoolean("isMoving", isMoving).apply();
    }

    /**
     * @return 1 to track locations, 0 to watch geofences only
     */
    public int getTrackingMode() {
        return prefs.getInt("trackingMode", 1);
    }

    public void setTrackingMode(int trackingMode) {
        prefs.edit().putInt("trackingMode", trackingMode).apply();
    }

    /**
     * Stored under "plugin:" plus the plugin name, with the event id as the value, so a plugin
     * maps to one event and a later call overwrites it.
     */
    public void setPluginForEvent(int eventId, String plugin) {
        prefs.edit().putInt(PLUGIN_PREFIX + plugin, eventId).apply();
    }

    /**
     * @return the event id the plugin is registered for, 0 when none
     */
    public int getPluginForEvent(String plugin) {
        return prefs.getInt(PLUGIN_PREFIX + plugin, 0);
    }

    /**
     * Merges the given keys into the configuration.
     */
    public void updateWithJSONObject(JSONObject json) {
        SharedPreferences.Editor editor = prefs.edit();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // The stored type follows the JSON value: {"trackingMode": 0} stores an int, and
            // {"distanceFilter": 10.5} arrives as a Double and is stored as the float 10.5f;
            // strings, nested objects and JSONObject.NULL are stored as their toString(). A key
            // later read with a getter of another type throws ClassCastException.
            Object value = json.opt(key);
            if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Number) {
                editor.putFloat(key, ((Number) value).floatValue());
            } else {
                editor.putString(key, value.toString());
            }
        }
        // All the keys share one editor, so they are applied together.
        editor.apply();
    }
}
