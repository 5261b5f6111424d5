/*
 * Converts UserDataType objects to and from the SafeParcel layout and acts as their
 * Parcelable.Creator. The writer stores f under id 1, g under id 2 and e under id 1000. The reader
 * maps those ids back, in any order, to a string, an int and the version code, and passes them to
 * the UserDataType constructor.
 */
package com.google.android.gms.location.places;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public class p
  implements Parcelable.Creator
{
  static void a(UserDataType type, Parcel parcel, int flags)
  {
    int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
    SafeParcelWriter.writeString(parcel, 1, type.f, false);
    SafeParcelWriter.writeInt(parcel, 2, type.g);
    SafeParcelWriter.writeInt(parcel, 1000, type.e);
    SafeParcelWriter.finishObjectHeader(parcel, headerStart);
  }
  
  public UserDataType[] a(int size)
  {
    return new UserDataType[size];
  }
  
  public UserDataType a(Parcel parcel)
  {
    // A parcel lacking id 2 or id 1000 yields 0 for that value, and one lacking id 1 yields a null
    // string.
    int intField2 = 0;
    int end = SafeParcelReader.b(parcel);
    String stringField1 = null;
    int versionCode = 0;
    while (parcel.dataPosition() < end)
    {
      int header = SafeParcelReader.a(parcel);
      switch (SafeParcelReader.getFieldId(header))
      {
      default: 
        SafeParcelReader.b(parcel, header);
        break;
      case 1: 
        stringField1 = SafeParcelReader.j(parcel, header);
        break;
      case 2: 
        intField2 = SafeParcelReader.e(parcel, header);
        break;
      case 1000: 
        versionCode = SafeParcelReader.e(parcel, header);
      }
    }
    if (parcel.dataPosition() != end) {
      throw new SafeParcelReader.ParseException("Overread allowed size end=" + end, parcel);
    }
    return new UserDataType(versionCode, stringField1, intField2);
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
