// Stand-in for the Play services library, which no registry here serves: reads the field format
// that SafeParcelWriter describes.
package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcel;
import android.os.Parcelable;

public class SafeParcelReader {

    public static class ParseException extends RuntimeException {
        public ParseException(String message, Parcel parcel) {
            super(message + " Parcel: pos=" + parcel.dataPosition() + " size=" + parcel.dataSize());
        }
    }

    /** Reads an object header and returns the position where the object ends. */
    public static int b(Parcel parcel) {
        // This reads a single int as the length. The library instead reads a header, throws
        // ParseException unless its field id marks an object header, and checks the end against
        // the parcel's size.
        int length = parcel.readInt();
        return parcel.dataPosition() + length;
    }

    /** Reads the next field header. */
    public static int a(Parcel parcel) {
        return parcel.readInt();
    }

    public static int getFieldId(int header) {
        // The id comes from the high 16 bits here; the library's getFieldId takes the low 16 bits
        // and keeps the size in the high ones.
        return header >>> 16;
    }

    private static int readLength(Parcel parcel, int header) {
        int length = header & SafeParcelWriter.LONG_LENGTH;
        return length == SafeParcelWriter.LONG_LENGTH ? parcel.readInt() : length;
    }

    private static void expectLength(Parcel parcel, int header, int expected) {
        int length = readLength(parcel, header);
        if (length != expected) {
            throw new ParseException("Field " + getFieldId(header) + " has length " + length + ", expected " + expected, parcel);
        }
    }

    /** Skips a field. */
    public static void b(Parcel parcel, int header) {
        int length = readLength(parcel, header);
        parcel.setDataPosition(parcel.dataPosition() + length);
    }

    public static int e(Parcel parcel, int header) {
        expectLength(parcel, header, 4);
        return parcel.readInt();
    }

    public static long g(Parcel parcel, int header) {
        expectLength(parcel, header, 8);
        return parcel.readLong();
    }

    public static boolean c(Parcel parcel, int header) {
        expectLength(parcel, header, 4);
        return parcel.readInt() != 0;
    }

    public static String j(Parcel parcel, int header) {
        int length = readLength(parcel, header);
        if (length == 0) {
            return null;
        }
        int end = parcel.dataPosition() + length;
        String value = parcel.readString();
        parcel.setDataPosition(end);
        return value;
    }

    public static <T extends Parcelable> T createParcelable(Parcel parcel, int header, Parcelable.Creator<T> creator) {
        int length = readLength(parcel, header);
        if (length == 0) {
            return null;
        }
        int end = parcel.dataPosition() + length;
        T value = creator.createFromParcel(parcel);
        parcel.setDataPosition(end);
        return value;
    }
}
