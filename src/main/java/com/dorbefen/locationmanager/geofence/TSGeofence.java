/*
 * Describes a circular geofence with its transition flags, loitering delay and free-form extras.
 * Instances come only from Builder.build, which rejects a missing identifier, missing coordinates
 * or a non-positive radius. toGeofence turns an instance into the Play Services form that the
 * adapter registers.
 */
package com.dorbefen.locationmanager.geofence;

import com.google.android.gms.location.Geofence;

import org.json.JSONObject;

/**
 * A circular region whose transitions the library records.
 */
public class TSGeofence {
    private final String identifier;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final boolean notifyOnEntry;
    private final boolean notifyOnExit;
    private final boolean notifyOnDwell;
    private final int loiteringDelay;
    private final JSONObject extras;

    /**
     * Checked exception thrown by build; its message names what is missing.
     */
    public static class Exception extends java.lang.Exception {
        Exception(String message) {
            super(message);
        }
    }

    private TSGeofence(Builder builder) {
        identifier = builder.identifier;
        latitude = builder.latitude;
        longitude = builder.longitude;
        radius = builder.radius;
        notifyOnEntry = builder.notifyOnEntry;
        notifyOnExit = builder.notifyOnExit;
        notifyOnDwell = builder.notifyOnDwell;
        loiteringDelay = builder.loiteringDelay;
        extras = builder.extras;
    }

    public String getIdentifier() { return identifier; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public float getRadius() { return radius; }
    public boolean getNotifyOnEntry() { return notifyOnEntry; }
    public boolean getNotifyOnExit() { return notifyOnExit; }
    public boolean getNotifyOnDwell() { return notifyOnDwell; }
    public int getLoiteringDelay() { return loiteringDelay; }
    public JSONObject getExtras() { return extras; }

    /** The Play Services geofence, with the transitions asked for and the loitering delay. */
    public Geofence toGeofence() {
        // The transition flags are ORed together. Example: entry and dwell give ENTER|DWELL, and
        // with all three false the mask is 0.
        int transitions = (notifyOnEntry ? Geofence.GEOFENCE_TRANSITION_ENTER : 0)
                | (notifyOnExit ? Geofence.GEOFENCE_TRANSITION_EXIT : 0)
                | (notifyOnDwell ? Geofence.GEOFENCE_TRANSITION_DWELL : 0);
        // NEVER_EXPIRE keeps the geofence registered until it is removed.
        return new Geofence.Builder()
                .setRequestId(identifier)
                .setCircularRegion(latitude, longitude, radius)
                .setTransitionTypes(transitions)
                .setLoiteringDelay(loiteringDelay)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build();
    }

    public static class Builder {
        private String identifier;
        /**
         * The coordinates are boxed so build can tell an unset coordinate (null) from 0.0.
         */
        private Double latitude;
        private Double longitude;
        private float radius;
        /**
         * Entry notifications are on unless turned off; exit and dwell start off, and
         * loiteringDelay starts at 0.
         */
        private boolean notifyOnEntry = true;
        private boolean notifyOnExit;
        private boolean notifyOnDwell;
        private int loiteringDelay;
        /**
         * Extras default to an empty object, so storage and tagging always have something to
         * serialize.
         */
        private JSONObject extras = new JSONObject();

        public Builder setIdentifier(String identifier) { this.identifier = identifier; return this; }
        public Builder setLatitude(double latitude) { this.latitude = latitude; return this; }
        public Builder setLongitude(Double longitude) { this.longitude = longitude; return this; }
        public Builder setRadius(float radius) { this.radius = radius; return this; }
        public Builder setNotifyOnEntry(Boolean notify) { this.notifyOnEntry = notify; return this; }
        public Builder setNotifyOnExit(Boolean notify) { this.notifyOnExit = notify; return this; }
        public Builder setNotifyOnDwell(Boolean notify) { this.notifyOnDwell = notify; return this; }
        public Builder setLoiteringDelay(Integer delay) { this.loiteringDelay = delay; return this; }
        public Builder setExtras(JSONObject extras) { this.extras = extras; return this; }

        public TSGeofence build() throws Exception {
            if (identifier == null || identifier.isEmpty()) {
                throw new Exception("A geofence needs an identifier");
            }
            if (latitude == null || longitude == null) {
                throw new Exception("Geofence " + identifier + " needs a latitude and a longitude");
            }
            // radius is a primitive that defaults to 0, so an unset radius fails here along with
            // zero or negative values.
            if (radius <= 0) {
                throw new Exception("Geofence " + identifier + " needs a positive radius");
            }
            return new TSGeofence(this);
        }
    }
}
