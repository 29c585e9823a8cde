/*
 * Writes SDK messages to Android's log and, once init has supplied the DatabaseHelper, as rows of
 * the log table, filtered by a numeric level from 1 (ERROR) to 4 (DEBUG). Before init, messages
 * reach Android's log only. setMaxHistory deletes rows older than a number of days. uploadLog
 * reads the rows back in the query's order and POSTs them as plain text. The static error, warn,
 * header and boxRow only decorate message strings.
 */
package com.dorbefen.locationmanager.logger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.DatabaseHelper;
import com.dorbefen.locationmanager.data.SQLQuery;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The SDK's log: each entry at or under the log level goes to Android's log and into the log store.
 */
public class TSLog {
    private static final String TAG = "TSLog";
    /**
     * Indexed by level, like PRIORITIES; Logger's methods use only levels 1 to 4, so "OFF" and
     * priority 0 are never used.
     */
    private static final String[] LEVELS = {"OFF", "ERROR", "WARN", "INFO", "DEBUG"};
    private static final int[] PRIORITIES = {0, Log.ERROR, Log.WARN, Log.INFO, Log.DEBUG};
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static final String BOX_LINE = "════════════════════════════════════════════════";

    public static final Logger logger = new Logger();

    /**
     * Starts at 5, above every level in use, so everything is logged until setLogLevel lowers it:
     * 2 keeps ERROR and WARN, and 0 keeps nothing.
     */
    private static int logLevel = 5;
    /**
     * Number of days of entries to keep; init applies it.
     */
    private static int maxHistory = 3;
    /**
     * Stays null until init; while it is null, log skips the database write.
     */
    private static DatabaseHelper store;

    public static class Logger {
        public void error(String message) {
            log(1, message, null);
        }

        public void error(String message, Throwable error) {
            log(1, message, error);
        }

        public void warn(String message) {
            log(2, message, null);
        }

        public void info(String message) {
            log(3, message, null);
        }

        public void debug(String message, Throwable error) {
            log(4, message, error);
        }
    }

    /**
     * Opens the log store of the app and drops the entries older than the history kept.
     */
    public static synchronized void init(Context context) {
        store = DatabaseHelper.getInstance(context);
        setMaxHistory(maxHistory);
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static synchronized void setMaxHistory(int days) {
        maxHistory = days;
        if (store != null) {
            // days * DAY_MS is computed as a long: 3 days gives a cut-off of now minus 259,200,000
            // ms. The bound string is compared numerically because the timestamp column has
            // INTEGER affinity.
            String oldest = String.valueOf(System.currentTimeMillis() - days * DAY_MS);
            store.getWritableDatabase().delete(DatabaseHelper.LOG_TABLE, "timestamp < ?", new String[] {oldest});
        }
    }

    /**
     * synchronized, so each message's level check, Android log line and insert happen together
     * even when several threads log.
     */
    private static synchronized void log(int level, String message, Throwable error) {
        if (level > logLevel) return;
        if (error != null) {
            // The stack trace is added to the message, so both the Android log and the stored row
            // carry it.
            message += "\n" + Log.getStackTraceString(error);
        }
        Log.println(PRIORITIES[level], TAG, message);
        if (store == null) return;
        ContentValues values = new ContentValues();
        // Wall-clock milliseconds, the same unit setMaxHistory prunes by.
        values.put("timestamp", System.currentTimeMillis());
        values.put("level", LEVELS[level]);
        values.put("message", message);
        store.getWritableDatabase().insert(DatabaseHelper.LOG_TABLE, null, values);
    }

    public static String error(String message) {
        return "‼️ " + message;
    }

    public static String warn(String message) {
        return "⚠️ " + message;
    }

    public static String header(String title) {
        // Builds the top of a box: a corner line, the title row and a divider; boxRow adds rows
        // beneath it.
        return "\n╔" + BOX_LINE + "\n║ " + title + "\n╠" + BOX_LINE + "\n";
    }

    public static String boxRow(String message) {
        return "║ " + message + "\n";
    }

    /**
     * Posts the log store's entries, in the order of the query, one line each, to the url.
     */
    public static void uploadLog(Context context, String url, SQLQuery query, TSCallback callback) {
        StringBuilder body = new StringBuilder();
        // The rows are read in full and the cursor closed before any network call. "%<t" reuses
        // the one timestamp argument for the date, the time and the milliseconds, and Locale.US
        // keeps the digits ASCII.
        try (Cursor cursor = DatabaseHelper.getInstance(context).getReadableDatabase().query(DatabaseHelper.LOG_TABLE,
                new String[] {"timestamp", "level", "message"}, null, null, null, null, query.getOrderBy())) {
            while (cursor.moveToNext()) {
                body.append(String.format(Locale.US, "%tF %<tT.%<tL %s %s%n", cursor.getLong(0), cursor.getString(1), cursor.getString(2)));
            }
        }
        // Blocking network I/O on the calling thread.
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            connection.disconnect();
            // status / 100 == 2 accepts 200 through 299 (204 / 100 is 2); a 500 reports "HTTP
            // 500".
            if (status / 100 == 2) {
                callback.onSuccess();
            } else {
                callback.onFailure("Log upload failed: HTTP " + status);
            }
        } catch (IOException e) {
            // Also covers a malformed URL, since MalformedURLException is an IOException.
            callback.onFailure("Log upload failed: " + e);
        }
    }
}
