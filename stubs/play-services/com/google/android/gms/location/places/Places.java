// Stand-in for the Play services library, which no registry here serves: the places APIs.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;

public class Places {
    public static final Api c = new Api("Places.GEO_DATA_API");
    public static final Api d = new Api("Places.PLACE_DETECTION_API");
}
