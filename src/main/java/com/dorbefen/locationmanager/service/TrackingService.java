/*
 * Provides a started service for tracking, plus static entry points. start checks the
 * fine-location permission, sets the enabled flag, starts the service and answers at once with the
 * newest last-known location among the enabled providers. changeTrackingMode stores the mode and
 * then takes the same path. The service itself refuses binding.
 */
package com.dorbefen.locationmanager.service;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.location.TSLocation;

/**
 * The service that runs while tracking is enabled.
 */
public class TrackingService extends Service {
    public static final int ERROR_LOCATION_UNKNOWN = 0;
    public static final int ERROR_PERMISSION_DENIED = 1;

    /**
     * Enables tracking, starts the service and answers with the device's current location.
     */
    public static void start(Context context, TSLocationCallback callback) {
        // Without the permission nothing changes: enabled keeps its value and no service starts.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            callback.onError(ERROR_PERMISSION_DENIED);
            return;
        }
        TSConfig.getInstance(context).setEnabled(true);
        context.startService(new Intent(context, TrackingService.class));

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location latest = null;
        // Keeps the location with the largest getTime across the enabled providers. If there is
        // none, the answer is ERROR_LOCATION_UNKNOWN, although tracking is already enabled and the
        // service started.
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (latest == null || location.getTime() > latest.getTime())) {
                latest = location;
            }
        }
        if (latest == null) {
            callback.onError(ERROR_LOCATION_UNKNOWN);
        } else {
            callback.onLocation(new TSLocation(latest));
        }
    }

    /**
     * Starts tracking in the new mode: 1 tracks locations, 0 geofences only.
     */
    public static void changeTrackingMode(Context context, int trackingMode, TSLocationCallback callback) {
        // The mode is stored even when start then stops at the permission check.
        TSConfig.getInstance(context).setTrackingMode(trackingMode);
        start(context, callback);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // null refuses binding; the service runs only when it is started.
        return null;
    }
}
