/*
 * Owns the one SQLiteOpenHelper for locationmanager.db, schema version 1. The log code and the
 * geofence code share it through getInstance, and both of its tables are created on the first
 * open. Code elsewhere calls getInstance each time it needs the database instead of keeping a
 * connection.
 */
package com.dorbefen.locationmanager.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK's SQLite database of the app: its log store and its geofence store.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    public static final String LOG_TABLE = "log";
    public static final String GEOFENCE_TABLE = "geofences";

    private static DatabaseHelper instance;
    private final Context context;

    public static synchronized DatabaseHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // When the application Context changes, the old helper is closed before it is replaced, so
        // connections opened from it stop working.
        if (instance == null || instance.context != appContext) {
            if (instance != null) instance.close();
            instance = new DatabaseHelper(appContext);
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        super(context, "locationmanager.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id autoincrements, which gives log entries that share a timestamp a stable order when
        // uploadLog sorts by timestamp, then id.
        db.execSQL("CREATE TABLE " + LOG_TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER, level TEXT, message TEXT)");
        // identifier is the primary key, so replace() overwrites a row with the same identifier
        // and a delete by identifier removes at most one row; booleans are stored in INTEGER
        // columns.
        db.execSQL("CREATE TABLE " + GEOFENCE_TABLE + " (identifier TEXT PRIMARY KEY, latitude REAL, longitude REAL, radius REAL, "
                + "notifyOnEntry INTEGER, notifyOnExit INTEGER, notifyOnDwell INTEGER, loiteringDelay INTEGER, extras TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
