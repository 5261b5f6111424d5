// Stand-in for the Play services library, which no registry here serves: a type of user data,
// parcelled by p.
package com.google.android.gms.location.places;

import android.os.Parcel;
import android.os.Parcelable;

public class UserDataType implements Parcelable {
    public static final p CREATOR = new p();

    final int e;
    final String f;
    final int g;

    UserDataType(int versionCode, String type, int enumValue) {
        e = versionCode;
        f = type;
        g = enumValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        p.a(this, parcel, flags);
    }
}
