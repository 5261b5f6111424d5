// Stand-in for the Play services library, which no registry here serves: an API that
// GoogleApiClient.Builder.addApi takes, known by its name.
package com.google.android.gms.common.api;

public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
