package com.dorbefen.locationmanager.event;

/**
 * Posted on EventBus when the settings check fails.
 */
public class SettingsFailureEvent {
    public final String title;
    public final String message;

    public SettingsFailureEvent(String title, String message) {
        this.title = title;
        this.message = message;
    }
}
