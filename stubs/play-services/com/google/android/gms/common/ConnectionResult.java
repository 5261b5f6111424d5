// Stand-in for the Play services library, which no registry here serves: why a connection failed.
package com.google.android.gms.common;

public class ConnectionResult {
    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    /** The error code. */
    public int c() {
        return errorCode;
    }
}
