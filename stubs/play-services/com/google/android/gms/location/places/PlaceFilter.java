// Stand-in for the Play services library, which no registry here serves: the filter of a
// PlaceRequest, with a creator of its own in the same field format.
package com.google.android.gms.location.places;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public class PlaceFilter implements Parcelable {
    public static final Parcelable.Creator<PlaceFilter> CREATOR = new Parcelable.Creator<PlaceFilter>() {
        @Override
        public PlaceFilter createFromParcel(Parcel parcel) {
            int end = SafeParcelReader.b(parcel);
            int versionCode = 0;
            boolean openNow = false;
            while (parcel.dataPosition() < end) {
                int header = SafeParcelReader.a(parcel);
                switch (SafeParcelReader.getFieldId(header)) {
                    case 1:
                        openNow = SafeParcelReader.c(parcel, header);
                        break;
                    case 1000:
                        versionCode = SafeParcelReader.e(parcel, header);
                        break;
                    default:
                        SafeParcelReader.b(parcel, header);
                }
            }
            if (parcel.dataPosition() != end) {
                throw new SafeParcelReader.ParseException("Overread allowed size end=" + end, parcel);
            }
            return new PlaceFilter(versionCode, openNow);
        }

        @Override
        public PlaceFilter[] newArray(int size) {
            return new PlaceFilter[size];
        }
    };

    final int versionCode;
    final boolean openNow;

    PlaceFilter(int versionCode, boolean openNow) {
        this.versionCode = versionCode;
        this.openNow = openNow;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeBoolean(parcel, 1, openNow);
        SafeParcelWriter.writeInt(parcel, 1000, versionCode);
        SafeParcelWriter.finishObjectHeader(parcel, headerStart);
    }
}
