/*
 * Holds a geofence as the ContentValues of its row in the geofences table. Builder collects the
 * columns and build() checks identifier, latitude, longitude and radius before giving a copy to
 * the new geofence. toContentValues hands out another copy, so neither the builder nor a caller
 * can change a built geofence's values.
 */
package com.dorbefen.locationmanager.geofence;

import android.content.ContentValues;

import org.json.JSONObject;

/**
 * A geofence, kept as its row of the SDK's geofence store.
 */
public class TSGeofence {
    private final ContentValues values;

    private TSGeofence(ContentValues values) {
        this.values = values;
    }

    public ContentValues toContentValues() {
        return new ContentValues(values);
    }

    /**
     * Hides java.lang.Exception inside this class, so outside code names it TSGeofence.Exception.
     */
    public static class Exception extends java.lang.Exception {
        public Exception(String message) {
            super(message);
        }
    }

    public static class Builder {
        /**
         * The keys are the column names of the geofences table, so the built values go straight
         * into replace().
         */
        private final ContentValues values = new ContentValues();

        public Builder setIdentifier(String identifier) {
            values.put("identifier", identifier);
            return this;
        }

        public Builder setLatitude(double latitude) {
            values.put("latitude", latitude);
            return this;
        }

        public Builder setLongitude(double longitude) {
            values.put("longitude", longitude);
            return this;
        }

        public Builder setRadius(float radius) {
            values.put("radius", radius);
            return this;
        }

        public Builder setNotifyOnEntry(boolean notifyOnEntry) {
            // A Boolean is stored as 1 or 0 in the INTEGER column.
            values.put("notifyOnEntry", notifyOnEntry);
            return this;
        }

        public Builder setNotifyOnExit(boolean notifyOnExit) {
            values.put("notifyOnExit", notifyOnExit);
            return this;
        }

        public Builder setNotifyOnDwell(boolean notifyOnDwell) {
            values.put("notifyOnDwell", notifyOnDwell);
            return this;
        }

        public Builder setLoiteringDelay(int loiteringDelay) {
            values.put("loiteringDelay", loiteringDelay);
            return this;
        }

        public Builder setExtras(JSONObject extras) {
            // Kept as JSON text for the extras TEXT column; a null argument throws
            // NullPointerException here.
            values.put("extras", extras.toString());
            return this;
        }

        /**
         * notifyOnEntry, notifyOnExit, notifyOnDwell, loiteringDelay and extras are optional; any
         * that were not set are left out of the row.
         */
        public TSGeofence build() throws Exception {
            String identifier = values.getAsString("identifier");
            Double latitude = values.getAsDouble("latitude");
            Double longitude = values.getAsDouble("longitude");
            Float radius = values.getAsFloat("radius");
            if (identifier == null || identifier.isEmpty()) {
                throw new Exception("A geofence needs an identifier");
            }
            // The ranges include their limits: latitude 90 and longitude -180 pass, and 91 fails.
            // A coordinate that was never set fails too, and its message shows "null".
            if (latitude == null || Math.abs(latitude) > 90) {
                throw new Exception(identifier + ": latitude out of range: " + latitude);
            }
            if (longitude == null || Math.abs(longitude) > 180) {
                throw new Exception(identifier + ": longitude out of range: " + longitude);
            }
            // A zero or negative radius fails, and so does a builder on which setRadius was never
            // called.
            if (radius == null || radius <= 0) {
                throw new Exception(identifier + ": radius out of range: " + radius);
            }
            // A copy, so later builder calls do not change the geofence already built.
            return new TSGeofence(new ContentValues(values));
        }
    }
}
