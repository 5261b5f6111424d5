/*
 * Checks that the place parcelables write themselves to a Parcel and read back the same values. It
 * also checks the safe-parcel rules of their readers: unknown field ids are skipped, fields never
 * written keep their defaults, and a field that runs past the object's declared size is rejected.
 * Each reader must stop exactly at the object's end.
 */
package com.google.android.gms.location.places;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaceParcelsTest {

    /**
     * Writes the object followed by a marker int, then rewinds so a reader starts at the object.
     * The marker reads back as 77 only if the reader consumed exactly the object's bytes.
     */
    private static Parcel written(android.os.Parcelable value) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.writeInt(77); // what follows the object in the outer parcel
        parcel.setDataPosition(0);
        return parcel;
    }

    @Test
    public void placesComeBackWithTheirValues() {
        Parcel parcel = written(new PlaceReport(1, "place-7", "home", null));
        PlaceReport report = PlaceReport.CREATOR.a(parcel);
        assertEquals(1, report.a);
        assertEquals("place-7", report.a());
        assertEquals("home", report.b());
        assertNull(report.c());
        assertEquals(77, parcel.readInt());

        parcel = written(new PlaceRequest(2, new PlaceFilter(3, true), 6000L, 100, 123456789012L, true, false));
        PlaceRequest request = PlaceRequest.CREATOR.a(parcel);
        assertEquals(2, request.a);
        assertEquals(3, request.a().versionCode);
        assertTrue(request.a().openNow);
        assertEquals(6000L, request.b());
        assertEquals(100, request.c());
        assertEquals(123456789012L, request.d());
        assertTrue(request.e());
        assertFalse(request.f());
        assertEquals(77, parcel.readInt());

        // No marker check here, so only the three values are compared.
        parcel = written(new UserDataType(1, "fitness", 9));
        UserDataType type = UserDataType.CREATOR.a(parcel);
        assertEquals(1, type.e);
        assertEquals("fitness", type.f);
        assertEquals(9, type.g);
    }

    @Test
    public void unknownFieldsAreSkippedAndAbsentOnesKeepDefaults() {
        Parcel parcel = Parcel.obtain();
        // The header is built by hand so the object can carry fields 42 and 43, which the class
        // does not know, next to field 4.
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 42, "from a newer writer", false);
        SafeParcelWriter.writeInt(parcel, 4, 105);
        SafeParcelWriter.writeLong(parcel, 43, 1L);
        SafeParcelWriter.finishObjectHeader(parcel, start);
        parcel.setDataPosition(0);

        // The reader must skip 42 and 43 by their stored sizes and still find field 4.
        PlaceRequest request = PlaceRequest.CREATOR.a(parcel);
        assertEquals(105, request.c());
        // Fields never written keep the reader's starting values: -1, Long.MAX_VALUE and null.
        assertEquals(-1L, request.b());
        assertEquals(Long.MAX_VALUE, request.d());
        assertNull(request.a());
    }

    @Test
    public void fieldRunningPastTheObjectEndIsRejected() {
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(8); // the object claims 8 bytes ...
        SafeParcelWriter.writeLong(parcel, 9, 5L); // ... but its one field takes 12
        parcel.setDataPosition(0);
        try {
            PlaceReport.CREATOR.a(parcel);
            // Reached only when the reader accepted the field that runs past the object's end.
            fail();
        } catch (SafeParcelReader.ParseException expected) {
            assertTrue(expected.getMessage().startsWith("Overread allowed size"));
        }
    }
}
