// Stand-in for Google Play services' Geofence (a device service, not served here): only the members the app calls.
package com.google.android.gms.location;

public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    double getLatitude();

    double getLongitude();

    float getRadius();

    int getTransitionTypes();

    final class Builder {
        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private int transitionTypes;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        /**
         * The duration is ignored here; Play services drops the geofence once this duration has
         * passed.
         */
        public Builder setExpirationDuration(long duration) {
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setLoiteringDelay(int delay) {
            return this;
        }

        /**
         * This stub builds without checks; Play services throws IllegalArgumentException if the
         * request id, region, expiration or transition types are unset.
         */
        public Geofence build() {
            final String id = requestId;
            final double lat = latitude;
            final double lng = longitude;
            final float r = radius;
            final int types = transitionTypes;
            return new Geofence() {
                public String getRequestId() { return id; }
                public double getLatitude() { return lat; }
                public double getLongitude() { return lng; }
                public float getRadius() { return r; }
                public int getTransitionTypes() { return types; }
            };
        }
    }
}
