// Stand-in for Google Play services fused location (play-services-location): how often updates are wanted.
package com.google.android.gms.location;

public final class LocationRequest {
    final long intervalMillis;

    private LocationRequest(long intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    public static final class Builder {
        private final long intervalMillis;

        public Builder(long intervalMillis) {
            this.intervalMillis = intervalMillis;
        }

        /** Both platform providers are asked whatever the priority, so it is not kept. */
        public Builder setPriority(int priority) {
            return this;
        }

        public LocationRequest build() {
            return new LocationRequest(intervalMillis);
        }
    }
}
