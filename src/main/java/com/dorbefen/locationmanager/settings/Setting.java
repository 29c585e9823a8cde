package com.dorbefen.locationmanager.settings;

/**
 * Describes one setting of SettingsManager. Its key names a static field of SettingsManager;
 * its type is 0 string, 1 int, 2 float, 3 boolean, 4 long, 5 JSON object or 6 JSON array.
 */
public class Setting {
    public final String key;
    public final int type;
    public final Object defaultValue;
    public final String setterName;
    public final Object minValue;
    public final boolean ignoreJson;
    public final boolean keepExisting;

    public Setting(String key, int type, Object defaultValue, String setterName, Object minValue, boolean ignoreJson, boolean keepExisting) {
        this.key = key;
        this.type = type;
        this.defaultValue = defaultValue;
        this.setterName = setterName;
        this.minValue = minValue;
        this.ignoreJson = ignoreJson;
        this.keepExisting = keepExisting;
    }
}
