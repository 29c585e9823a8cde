package com.dorbefen.locationmanager.location;

import android.location.Location;

/**
 * A location that the SDK answers with.
 */
public class TSLocation {
    private final Location location;

    public TSLocation(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
