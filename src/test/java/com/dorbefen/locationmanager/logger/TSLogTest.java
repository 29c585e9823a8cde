/*
 * Robolectric tests for TSLog, which stores each logged entry in a database table, filters entries
 * by level, trims old rows and uploads the log over HTTP. Stored entries are read back through
 * entries. The upload tests start a local HttpServer whose handler appends each request body to
 * received, while the recording callback fills answers. Both lists are checked straight after
 * uploadLog returns, so the tests expect the upload and its callback to be finished by then.
 * tearDown restores the level and stops the server so that state does not carry into the next
 * test.
 */
package com.dorbefen.locationmanager.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.command.CommandTaskTest;
import com.dorbefen.locationmanager.data.DatabaseHelper;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TSLogTest {
    private Application context;
    private HttpServer server;
    /**
     * Request bodies seen by the server handler, in arrival order; the handler appends them from
     * the server's own thread.
     */
    private final List<String> received = new ArrayList<>();
    private final List<Object> answers = new ArrayList<>();
    /**
     * Records each callback answer into answers; a successful call shows up there as true.
     */
    private final TSCallback callback = new CommandTaskTest.RecordingCallback(answers);

    /** The messages of the log store at the level, oldest first. */
    public static List<String> entries(Application context, String level) {
        List<String> messages = new ArrayList<>();
        // Ordering by id returns the rows in insertion order. Try-with-resources closes the cursor
        // even when a read fails.
        try (Cursor cursor = DatabaseHelper.getInstance(context).getReadableDatabase().query(DatabaseHelper.LOG_TABLE,
                new String[] {"message"}, "level = ?", new String[] {level}, null, null, "id")) {
            while (cursor.moveToNext()) {
                messages.add(cursor.getString(0));
            }
        }
        return messages;
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        BackgroundGeolocation.getInstance(context);
    }

    @After
    public void tearDown() {
        // Puts the level back to 5, so the level 2 that logLevelDropsWhatIsAboveIt sets cannot
        // filter entries in later tests.
        TSLog.setLogLevel(5);
        // server stays null in tests that never start one; a delay of 0 stops it at once.
        if (server != null) server.stop(0);
    }

    private String startServer(int status) throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress to build the
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/log", exchange -> {
            try (InputStream body = exchange.getRequestBody()) {
                received.add(new String(body.readAllBytes(), StandardCharsets.UTF_8));
            }
            // A length of -1 sends the status with no response body, so the status alone is what
            // uploadLog reacts to.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/log";
    }

    @Test
    public void loggedEntryIsInTheStore() {
        TSLog.logger.info("started");
        assertEquals(Arrays.asList("started"), entries(context, "INFO"));
    }

    @Test
    public void uploadPostsTheLogOldestFirst() throws Exception {
        TSLog.logger.warn("first");
        TSLog.logger.error("second", new IllegalStateException("cause"));

        // Two entries are written before the upload, so the body has to list WARN first ahead of
        // ERROR second and has to include the exception's class and message.
        TSLog.uploadLog(context, startServer(200), SQLQuery.create(), callback);

        assertEquals(Arrays.asList(true), answers);
        String body = received.get(0);
        assertTrue(body.indexOf("WARN first") < body.indexOf("ERROR second"));
        assertTrue(body.contains("IllegalStateException: cause"));
    }

    @Test
    public void refusedUploadFails() throws Exception {
        TSLog.uploadLog(context, startServer(500), SQLQuery.create(), callback);
        TSLog.uploadLog(context, "", SQLQuery.create(), callback);

        // Only the 500 call reaches the server, so one body is recorded. The first answer carries
        // that status code, and the second call's answer is a String.
        assertEquals(1, received.size());
        assertTrue(answers.get(0).toString().contains("500"));
        assertTrue(answers.get(1) instanceof String);
    }

    @Test
    public void destroyLogEmptiesTheStore() {
        TSLog.logger.info("started");
        BackgroundGeolocation.getInstance(context).destroyLog(callback);

        assertEquals(Arrays.asList(true), answers);
        assertEquals(new ArrayList<String>(), entries(context, "INFO"));
    }

    @Test
    public void logLevelDropsWhatIsAboveIt() {
        // Level 2 keeps ERROR and WARN and drops INFO and DEBUG, as the four per-level assertions
        // below check.
        TSLog.setLogLevel(2);
        TSLog.logger.error("kept");
        TSLog.logger.warn("kept too");
        TSLog.logger.info("dropped");
        TSLog.logger.debug("dropped too", new Exception());

        assertEquals(Arrays.asList("kept"), entries(context, "ERROR"));
        assertEquals(Arrays.asList("kept too"), entries(context, "WARN"));
        assertEquals(new ArrayList<String>(), entries(context, "INFO"));
        assertEquals(new ArrayList<String>(), entries(context, "DEBUG"));
    }

    @Test
    public void maxHistoryDropsOlderEntries() {
        ContentValues old = new ContentValues();
        // 4 × 24 × 60 × 60 × 1000 = 345,600,000 ms before now, so the row falls outside a history
        // of 3 while the fresh row stays.
        old.put("timestamp", System.currentTimeMillis() - 4L * 24 * 60 * 60 * 1000);
        old.put("level", "INFO");
        old.put("message", "four days old");
        // Written straight to the table rather than through the logger, so that its timestamp can
        // be set in the past.
        DatabaseHelper.getInstance(context).getWritableDatabase().insert(DatabaseHelper.LOG_TABLE, null, old);
        TSLog.logger.info("new");

        // The trim takes effect on this call; nothing else is logged before the store is read.
        TSLog.setMaxHistory(3);

        assertEquals(Arrays.asList("new"), entries(context, "INFO"));
    }
}
