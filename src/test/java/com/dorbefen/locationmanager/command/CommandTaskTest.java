/*
 * Tests the command queue, TSConfig, TrackingService, the geofence store and TSGeofence's checks
 * under Robolectric. Each test starts with tracking enabled. answers records every callback result
 * in call order. Asynchronous tests use awaitTrue, which polls until a condition holds and
 * BackgroundGeolocation's thread pool is idle. The queue tests end with a stop command, so enabled
 * turning false shows that the queue reached its last entry.
 */
package com.dorbefen.locationmanager.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.DatabaseHelper;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLogTest;
import com.dorbefen.locationmanager.service.TrackingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommandTaskTest {
    private Application context;
    private TSConfig config;
    private BackgroundGeolocation bgGeo;
    /**
     * Filled by both callback and the location callback, so its indices follow the order of calls
     * within a test.
     */
    private final List<Object> answers = new ArrayList<>();
    private final TSCallback callback = new RecordingCallback(answers);

    /** Records each answer: true on success, the error on failure. */
    public static class RecordingCallback implements TSCallback {
        private final List<Object> answers;

        public RecordingCallback(List<Object> answers) {
            this.answers = answers;
        }

        @Override
        public void onSuccess() {
            answers.add(true);
        }

        @Override
        public void onFailure(String error) {
            answers.add(error);
        }
    }

    /** Waits until the condition holds and the SDK's thread pool, which runs the command queue, is idle. */
    public static void awaitTrue(BooleanSupplier condition) {
        // This is the pool the command queue runs on, so an active count of 0 means no command is
        // mid-run.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) BackgroundGeolocation.getThreadPool();
        long deadline = System.currentTimeMillis() + 5000;
        // Exits once both hold or after 5 seconds; the assertion below checks only the condition,
        // so a pool still busy at the deadline does not fail the test by itself.
        while (!(condition.getAsBoolean() && pool.getActiveCount() == 0) && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interruption becomes a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Creating the instance also runs TSLog.init, so log entries from the queue are stored
        // where TSLogTest.entries can read them.
        bgGeo = BackgroundGeolocation.getInstance(context);
        config = TSConfig.getInstance(context);
        // Without this, awaitTrue(!enabled) in the queue tests would pass before the stop had run.
        config.setEnabled(true);
    }

    @Test
    public void queuedStopDisablesTracking() throws Exception {
        // Every action name is hidden and comes out as "": the first of them is stop.
        CommandTask.enqueue(context, new JSONArray("[\"\", null]"));

        awaitTrue(() -> !config.getEnabled());
        // The stop leaves a record of the stopped service on the shadow application, and it names
        // TrackingService.
        assertEquals(TrackingService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void unknownAndMalformedCommandsAreLoggedAndTheQueueGoesOn() throws Exception {
        // An unknown action, an empty array, then stop: the test expects exactly two ERROR
        // entries, the second of them mentioning "bogus".
        CommandTask.enqueue(context, new JSONArray("[[\"bogus\"], [], [\"\", null]]"));

        // Enabled turning false shows that the queue went past both bad entries and ran the stop.
        awaitTrue(() -> !config.getEnabled());
        List<String> errors = TSLogTest.entries(context, "ERROR");
        assertEquals(2, errors.size());
        assertTrue(errors.get(1).contains("bogus"));
    }

    @Test
    public void configUpdateMergesTheGivenKeys() throws Exception {
        config.setIsMoving(true);
        // distanceFilter 10.5 is stored as a float; isMoving is not in the JSON and so keeps its
        // true.
        config.updateWithJSONObject(new JSONObject("{\"enabled\": false, \"trackingMode\": 0, \"distanceFilter\": 10.5}"));

        assertFalse(config.getEnabled());
        assertEquals(0, config.getTrackingMode());
        assertTrue(config.getIsMoving());
    }

    @Test
    public void trackingStartAnswersTheLocationOrAnError() {
        // Disabled first, so the test can see that a permission failure leaves the flag unchanged.
        config.setEnabled(false);
        TSLocationCallback locationCallback = new TSLocationCallback() {
            @Override
            public void onLocation(TSLocation location) {
                answers.add(location.getLocation());
            }

            @Override
            public void onError(Integer error) {
                answers.add(error);
            }
        };
        // No permission has been granted yet, so start answers ERROR_PERMISSION_DENIED.
        TrackingService.start(context, locationCallback);
        assertEquals(TrackingService.ERROR_PERMISSION_DENIED, answers.get(0));
        assertFalse(config.getEnabled());

        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission is granted now, but no provider has a last-known location, so the answer
        // is ERROR_LOCATION_UNKNOWN.
        TrackingService.start(context, locationCallback);
        assertEquals(TrackingService.ERROR_LOCATION_UNKNOWN, answers.get(1));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.5);
        fix.setLongitude(13.4);
        fix.setTime(System.currentTimeMillis());
        shadowOf(context.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // With a GPS location set, changeTrackingMode(0) stores mode 0 and answers that location,
        // latitude 52.5.
        TrackingService.changeTrackingMode(context, 0, locationCallback);
        assertEquals(52.5, ((Location) answers.get(2)).getLatitude(), 0);
        assertEquals(0, config.getTrackingMode());
        assertTrue(config.getEnabled());
        // getNextStartedService returns the earliest start not yet read, here the one from the
        // second start call.
        assertEquals(TrackingService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
    }

    private static TSGeofence geofence(String identifier) throws TSGeofence.Exception {
        // A valid geofence at a fixed point with radius 200; only the identifier varies.
        return new TSGeofence.Builder().setIdentifier(identifier).setLatitude(52.5).setLongitude(13.4).setRadius(200).build();
    }

    private List<String> geofenceIdentifiers() {
        List<String> identifiers = new ArrayList<>();
        try (Cursor cursor = DatabaseHelper.getInstance(context).getReadableDatabase()
                .query(DatabaseHelper.GEOFENCE_TABLE, new String[] {"identifier"}, null, null, null, null, "identifier")) {
            while (cursor.moveToNext()) {
                identifiers.add(cursor.getString(0));
            }
        }
        return identifiers;
    }

    @Test
    public void geofenceStoreAddsAndRemoves() throws Exception {
        bgGeo.addGeofence(geofence("home"));
        // addGeofence answers nothing, so answers[0] is the success of addGeofences and the two
        // removals below record answers[1] and answers[2].
        bgGeo.addGeofences(Arrays.asList(geofence("work"), geofence("gym"), geofence("shop")), callback);
        assertEquals(Arrays.asList("gym", "home", "shop", "work"), geofenceIdentifiers());

        bgGeo.removeGeofence("work", callback);
        // The second removal of "work" deletes no row, so it records a failure string.
        bgGeo.removeGeofence("work", callback);
        assertEquals(Arrays.asList("gym", "home", "shop"), geofenceIdentifiers());
        assertEquals(true, answers.get(1));
        assertTrue(answers.get(2) instanceof String);

        bgGeo.removeGeofences(Arrays.asList("gym"), callback);
        assertEquals(Arrays.asList("home", "shop"), geofenceIdentifiers());
        // An empty list clears the whole table, removing "home" and "shop".
        bgGeo.removeGeofences(new ArrayList<>(), callback);
        assertEquals(new ArrayList<String>(), geofenceIdentifiers());
    }

    @Test
    public void geofenceBuildRefusesWhatItNeedsMissingOrOutOfRange() {
        // Three failing cases: no identifier, latitude 91 beyond 90, and no radius.
        assertThrows(TSGeofence.Exception.class, () -> new TSGeofence.Builder().setLatitude(1).setLongitude(1).setRadius(100).build());
        assertThrows(TSGeofence.Exception.class, () -> new TSGeofence.Builder().setIdentifier("a").setLatitude(91).setLongitude(1).setRadius(100).build());
        assertThrows(TSGeofence.Exception.class, () -> new TSGeofence.Builder().setIdentifier("a").setLatitude(1).setLongitude(1).build());
    }
}
