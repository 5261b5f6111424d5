// Stand-in for the Play services library, which no registry here serves: a request for places
// with its filter, parcelled by o.
package com.google.android.gms.location.places;

import android.os.Parcel;
import android.os.Parcelable;

public class PlaceRequest implements Parcelable {
    public static final o CREATOR = new o();

    final int a;
    private final PlaceFilter filter;
    private final long interval;
    private final int priority;
    private final long expireAt;
    private final boolean flagA;
    private final boolean flagB;

    PlaceRequest(int versionCode, PlaceFilter filter, long interval, int priority, long expireAt, boolean flagA, boolean flagB) {
        a = versionCode;
        this.filter = filter;
        this.interval = interval;
        this.priority = priority;
        this.expireAt = expireAt;
        this.flagA = flagA;
        this.flagB = flagB;
    }

    public PlaceFilter a() {
        return filter;
    }

    public long b() {
        return interval;
    }

    public int c() {
        return priority;
    }

    public long d() {
        return expireAt;
    }

    public boolean e() {
        return flagA;
    }

    public boolean f() {
        return flagB;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        o.a(this, parcel, flags);
    }
}
