/*
 * Connects to Google Play services' location API and forwards location updates to a
 * LocationCallback. The constructor checks that GPS or network location is enabled, opening the
 * location settings screen if neither is, then builds the client with this object as its
 * connection callbacks. When onConnected fires, high-accuracy updates are requested, and their
 * listener hands each Location to the callback.
 */
package net.quaritor.mcote.bluetooth;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Places;

public  class LocationTracker implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {


    private boolean connected = false;
    protected GoogleApiClient apiClient;

    private LocationCallback listener;

    public LocationTracker(Context context, LocationCallback callback) {


        LocationManager manager = (LocationManager) context.getSystemService( Context.LOCATION_SERVICE );

        boolean gps_enabled = false;
        boolean network_enabled = false;

        // Either check may throw; a failure counts as disabled, so the settings screen opens.
        try{gps_enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);} catch (Exception ex) {}
        try{network_enabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);} catch (Exception ex) {}

        // Only prompts the user; construction continues whether or not a provider is enabled.
        if(!gps_enabled && !network_enabled) {

            context.startActivity(new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS));

        }

        connected = false;

        this.apiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .addApi(Places.d)
                .addApi(Places.c)
                .build();

        // With a null callback, onConnected never requests updates.
        this.listener = callback;

        this.apiClient.b();

    }



    public void requestLocationUpdates() {

        LocationRequest locationRequest = LocationRequest.a();
        locationRequest.a(6000L); // milliseconds
        locationRequest.b(1000L); // milliseconds
        locationRequest.a(LocationRequest.PRIORITY_HIGH_ACCURACY);



        // Each fix goes straight to the callback, with no filtering or storage here.
        final LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocation(location);

            }
        };


        // Called from onConnected, since the fused API needs a connected client.
        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, locationListener);
    }



    @Override
    public void onConnectionSuspended(int i) {
        connected = false;
        Logger.log("Error GPS Connection suspended. cause = " + i);
        apiClient.b();
    }

    @Override
    public void onConnected(Bundle bundle) {
        connected = true;
        Logger.log("Location API connected.");

        // Runs on every connection, including one following a suspension.
        if (listener != null)
            requestLocationUpdates();


    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        connected = false;
        Logger.log("Error GPS Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.c());
    }
}
