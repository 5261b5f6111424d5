/*
 * Converts PlaceRequest objects to and from the SafeParcel layout and acts as their
 * Parcelable.Creator. Writing puts a PlaceFilter parcelable under id 2, two longs, an int and two
 * booleans under ids 3 to 7, and an int under id 1000, which the reader stores as the version
 * code. Reading accepts these ids in any order and hands all seven values to the PlaceRequest
 * constructor.
 */
package com.google.android.gms.location.places;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public class o
  implements Parcelable.Creator
{
  static void a(PlaceRequest request, Parcel parcel, int flags)
  {
    int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
    SafeParcelWriter.writeParcelable(parcel, 2, request.a(), flags, false);
    SafeParcelWriter.writeLong(parcel, 3, request.b());
    SafeParcelWriter.writeInt(parcel, 4, request.c());
    SafeParcelWriter.writeLong(parcel, 5, request.d());
    SafeParcelWriter.writeBoolean(parcel, 6, request.e());
    SafeParcelWriter.writeBoolean(parcel, 7, request.f());
    SafeParcelWriter.writeInt(parcel, 1000, request.a);
    SafeParcelWriter.finishObjectHeader(parcel, headerStart);
  }
  
  public PlaceRequest[] a(int size)
  {
    return new PlaceRequest[size];
  }
  
  public PlaceRequest a(Parcel parcel)
  {
    int versionCode = 0;
    int end = SafeParcelReader.b(parcel);
    PlaceFilter filter = null;
    // These defaults apply when an id is missing. For example, a parcel holding only id 2 yields a
    // request with -1 for ids 3 and 4, Long.MAX_VALUE for id 5, false for both booleans, and
    // version code 0.
    long longField3 = -1L;
    int intField4 = -1;
    long longField5 = Long.MAX_VALUE;
    boolean boolField7 = false;
    boolean boolField6 = false;
    while (parcel.dataPosition() < end)
    {
      int header = SafeParcelReader.a(parcel);
      switch (SafeParcelReader.getFieldId(header))
      {
      default: 
        SafeParcelReader.b(parcel, header);
        break;
      case 2: 
        filter = SafeParcelReader.createParcelable(parcel, header, PlaceFilter.CREATOR);
        break;
      case 3: 
        longField3 = SafeParcelReader.g(parcel, header);
        break;
      case 4: 
        intField4 = SafeParcelReader.e(parcel, header);
        break;
      case 5: 
        longField5 = SafeParcelReader.g(parcel, header);
        break;
      case 6: 
        boolField6 = SafeParcelReader.c(parcel, header);
        break;
      case 7: 
        boolField7 = SafeParcelReader.c(parcel, header);
        break;
      case 1000: 
        versionCode = SafeParcelReader.e(parcel, header);
      }
    }
    // The loop exits once the position reaches or passes end, so this throws only when the last
    // field read ran past end.
    if (parcel.dataPosition() != end) {
      throw new SafeParcelReader.ParseException("Overread allowed size end=" + end, parcel);
    }
    return new PlaceRequest(versionCode, filter, longField3, intField4, longField5, boolField6, boolField7);
  }
  
  @Override
  public Object createFromParcel(Parcel parcel)
  {
    return a(parcel);
  }
  
  @Override
  public Object[] newArray(int size)
  {
    return a(size);
  }
}
