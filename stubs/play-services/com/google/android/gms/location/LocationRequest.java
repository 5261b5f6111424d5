// Stand-in for the Play services library, which no registry here serves: how often and how
// precisely fixes are wanted.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval = 3600000L;
    long fastestInterval = 600000L;
    int priority = 102;

    /** A new request. */
    public static LocationRequest a() {
        return new LocationRequest();
    }

    /** Sets the interval in milliseconds. */
    public LocationRequest a(long millis) {
        // Negative values are accepted here, unlike Play services, which throws
        // IllegalArgumentException for them.
        interval = millis;
        return this;
    }

    /** Sets the fastest interval in milliseconds. */
    public LocationRequest b(long millis) {
        fastestInterval = millis;
        return this;
    }

    /** Sets the priority. */
    public LocationRequest a(int priority) {
        this.priority = priority;
        return this;
    }
}
