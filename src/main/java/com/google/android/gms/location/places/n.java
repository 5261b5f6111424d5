/*
 * Serializes PlaceReport objects to and from an Android Parcel in the SafeParcel layout, and also
 * serves as the Parcelable.Creator that rebuilds them. The static writer puts one int under field
 * id 1 and three strings under ids 2 to 4, all inside a single object header. a(Parcel) reads
 * those ids back and passes them to the PlaceReport constructor. createFromParcel and newArray
 * only delegate to the two a overloads.
 */
package com.google.android.gms.location.places;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public class n
  implements Parcelable.Creator
{
  static void a(PlaceReport report, Parcel parcel, int flags)
  {
    int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
    SafeParcelWriter.writeInt(parcel, 1, report.a);
    SafeParcelWriter.writeString(parcel, 2, report.a(), false);
    SafeParcelWriter.writeString(parcel, 3, report.b(), false);
    SafeParcelWriter.writeString(parcel, 4, report.c(), false);
    SafeParcelWriter.finishObjectHeader(parcel, headerStart);
  }
  
  public PlaceReport a(Parcel parcel)
  {
    String stringField4 = null;
    int end = SafeParcelReader.b(parcel);
    int versionCode = 0;
    String stringField3 = null;
    String stringField2 = null;
    // Fields may arrive in any order, and a repeated id overwrites the earlier value. An id that
    // is missing from the parcel leaves its default, 0 or null, in the constructor call.
    while (parcel.dataPosition() < end)
    {
      int header = SafeParcelReader.a(parcel);
      switch (SafeParcelReader.getFieldId(header))
      {
      default: 
        SafeParcelReader.b(parcel, header);
        break;
      case 1: 
        versionCode = SafeParcelReader.e(parcel, header);
        break;
      case 2: 
        stringField2 = SafeParcelReader.j(parcel, header);
        break;
      case 3: 
        stringField3 = SafeParcelReader.j(parcel, header);
        break;
      case 4: 
        stringField4 = SafeParcelReader.j(parcel, header);
      }
    }
    if (parcel.dataPosition() != end) {
      throw new SafeParcelReader.ParseException("Overread allowed size end=" + end, parcel);
    }
    return new PlaceReport(versionCode, stringField2, stringField3, stringField4);
  }
  
  public PlaceReport[] a(int size)
  {
    return new PlaceReport[size];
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
