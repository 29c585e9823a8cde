/*
 * Gives one entry object per application Context that writes tracking flags into TSConfig, stops
 * TrackingService, and adds or deletes geofence and log rows in the DatabaseHelper database,
 * answering each request through a TSCallback. Building the instance runs TSLog.init with the same
 * application context, so until getInstance has run once, TSLog messages reach Android's log only.
 * Every method here runs on the caller's thread; the static thread pool is only handed out to
 * other code.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.DatabaseHelper;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's entry point of the app: tracking state, the geofence store and the log store.
 */
public class BackgroundGeolocation {
    /**
     * One cached pool for the whole process; the tests poll its active count to tell when queued
     * commands have finished.
     */
    private static final ExecutorService threadPool = Executors.newCachedThreadPool();
    private static BackgroundGeolocation instance;

    private final Context context;

    public static synchronized BackgroundGeolocation getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Compared by reference: a different application Context replaces the instance, and that
        // replacement runs TSLog.init again.
        if (instance == null || instance.context != appContext) {
            instance = new BackgroundGeolocation(appContext);
        }
        return instance;
    }

    private BackgroundGeolocation(Context context) {
        this.context = context;
        TSLog.init(context);
    }

    public static ExecutorService getThreadPool() {
        return threadPool;
    }

    /**
     * Fetched from the DatabaseHelper singleton on each call, so a replaced helper is picked up;
     * the helper owns the connection and nothing here closes it.
     */
    private SQLiteDatabase database() {
        return DatabaseHelper.getInstance(context).getWritableDatabase();
    }

    /**
     * Clears the persisted enabled flag before stopping the service, and reports success whatever
     * stopService returns.
     */
    public void stop(TSCallback callback) {
        TSConfig.getInstance(context).setEnabled(false);
        context.stopService(new Intent(context, TrackingService.class));
        callback.onSuccess();
    }

    public void changePace(boolean isMoving, TSCallback callback) {
        TSConfig.getInstance(context).setIsMoving(isMoving);
        callback.onSuccess();
    }

    /**
     * replace() inserts or overwrites by the identifier primary key, so adding an identifier that
     * already exists overwrites its row instead of failing.
     */
    public void addGeofence(TSGeofence geofence) {
        database().replace(DatabaseHelper.GEOFENCE_TABLE, null, geofence.toContentValues());
    }

    /**
     * Rows are written one by one, each in its own statement, and success is reported once the
     * loop ends.
     */
    public void addGeofences(List<TSGeofence> geofences, TSCallback callback) {
        for (TSGeofence geofence : geofences) {
            addGeofence(geofence);
        }
        callback.onSuccess();
    }

    /**
     * Returns the number of rows deleted: 0 when no geofence has that identifier, and at most 1
     * because identifier is the primary key.
     */
    private int deleteGeofence(String identifier) {
        return database().delete(DatabaseHelper.GEOFENCE_TABLE, "identifier = ?", new String[] {identifier});
    }

    public void removeGeofence(String identifier, TSCallback callback) {
        // A second removal of the same identifier deletes 0 rows and so reports failure.
        if (deleteGeofence(identifier) > 0) {
            callback.onSuccess();
        } else {
            callback.onFailure("No geofence " + identifier);
        }
    }

    /**
     * Removes the listed geofences; an empty list removes all.
     */
    public void removeGeofences(List<String> identifiers, TSCallback callback) {
        // An empty list deletes every row; the loop below then runs zero times.
        if (identifiers.isEmpty()) {
            database().delete(DatabaseHelper.GEOFENCE_TABLE, null, null);
        }
        // An identifier with no row is passed over without notice, and success is reported
        // regardless.
        for (String identifier : identifiers) {
            deleteGeofence(identifier);
        }
        callback.onSuccess();
    }

    /**
     * Only SQLException is caught; on failure the callback gets its message.
     */
    public void destroyLog(TSCallback callback) {
        try {
            database().delete(DatabaseHelper.LOG_TABLE, null, null);
            callback.onSuccess();
        } catch (SQLException e) {
            callback.onFailure(e.getMessage());
        }
    }
}
