package com.dalnonia.app;

import android.app.Activity;
import android.os.Bundle;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.command.CommandTask;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.SettingsManager;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The app's launcher: sets the SDK going, runs the licence check and queues the commands
 * (a JSON array in the extra "commands") that it is started with.
 */
public class MainActivity extends Activity {
    public static final String EXTRA_COMMANDS = "commands";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the SDK up for this app, its log store with it.
        BackgroundGeolocation.getInstance(this);
        SettingsManager.startLocationService(this);

        String commands = getIntent().getStringExtra(EXTRA_COMMANDS);
        if (commands == null) return;
        try {
            CommandTask.enqueue(this, new JSONArray(commands));
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
    }
}
