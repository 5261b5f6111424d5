// Stand-in for the Play services library, which no registry here serves. The field format is
// this project's own: an object is an int with its length in bytes, then its fields; a field is
// an int header with its id in the upper 16 bits and its length in the lower 16, where a length of
// 0xFFFF means that the length follows as an int.
package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcel;
import android.os.Parcelable;

public class SafeParcelWriter {
    static final int LONG_LENGTH = 0xFFFF;

    /** Writes a placeholder for the object's length and returns where it stands. */
    public static int beginObjectHeader(Parcel parcel) {
        int headerStart = parcel.dataPosition();
        // Unlike Play services, whose object header is a field header with a fixed id and the
        // long-length mark followed by the length, this stub writes only the length int.
        parcel.writeInt(0);
        return headerStart;
    }

    /** Writes the length of everything after the header into the header. */
    public static void finishObjectHeader(Parcel parcel, int headerStart) {
        int end = parcel.dataPosition();
        parcel.setDataPosition(headerStart);
        parcel.writeInt(end - headerStart - 4);
        parcel.setDataPosition(end);
    }

    public static void writeInt(Parcel parcel, int id, int value) {
        parcel.writeInt(id << 16 | 4);
        parcel.writeInt(value);
    }

    public static void writeLong(Parcel parcel, int id, long value) {
        parcel.writeInt(id << 16 | 8);
        parcel.writeLong(value);
    }

    public static void writeBoolean(Parcel parcel, int id, boolean value) {
        parcel.writeInt(id << 16 | 4);
        parcel.writeInt(value ? 1 : 0);
    }

    /** A null value is written as an empty field when writeNull is set, and left out otherwise. */
    public static void writeString(Parcel parcel, int id, String value, boolean writeNull) {
        if (value == null) {
            if (writeNull) {
                parcel.writeInt(id << 16);
            }
            return;
        }
        int start = beginLongField(parcel, id);
        parcel.writeString(value);
        finishObjectHeader(parcel, start);
    }

    public static void writeParcelable(Parcel parcel, int id, Parcelable value, int flags, boolean writeNull) {
        if (value == null) {
            if (writeNull) {
                parcel.writeInt(id << 16);
            }
            return;
        }
        int start = beginLongField(parcel, id);
        value.writeToParcel(parcel, flags);
        finishObjectHeader(parcel, start);
    }

    private static int beginLongField(Parcel parcel, int id) {
        parcel.writeInt(id << 16 | LONG_LENGTH);
        return beginObjectHeader(parcel);
    }
}
