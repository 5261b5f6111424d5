/*
 * Receives each location fix and shows its coordinates in the LOCATION status view with code 0,
 * which is drawn green. It also turns the fix into one bracketed text record that is logged and
 * queued on the telematics buffer. It relies on DataCollecterActivity's static statusFragment and
 * telematicsUploader, both of which are set before LocationTracker is created.
 */
package net.quaritor.mcote.datacollector;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

import net.quaritor.mcote.bluetooth.DeviceInfo;
import net.quaritor.mcote.bluetooth.LocationCallback;
import net.quaritor.mcote.bluetooth.Logger;
import net.quaritor.mcote.bluetooth.ObdUtils;

class LocationListener implements LocationCallback
{
    final DataCollecterActivity activity;

    LocationListener(DataCollecterActivity dataCollecterActivity)
    {
        super();
        activity = dataCollecterActivity;
    }

    @Override
    public void onLocation(Location location)
    {
        // Device time at the moment the callback runs, which is separate from the fix's own time
        // reported under TIME.
        String currLocationDate = ObdUtils.formatDate(new Date()) ;
        LatLng currentLocation = new LatLng(location.getLatitude(), location.getLongitude());

        DataCollecterActivity.statusFragment.setStatusMessage(StatusFragment.StatusSource.LOCATION, 0, currentLocation.toString());

        // post to telematics endpoint
        StringBuilder logString = new StringBuilder();
        // Builds a record like "[LOCATION] TS:[..] LAT:[..] LNG:[..] TIME:[..] ACCURACY:[..]
        // ALT:[..] SPD:[..] BEAR:[..]", with each value in brackets.
        logString.append("[LOCATION] ");
        logString.append("TS:[").append(currLocationDate).append("]");
        logString.append(" LAT:[").append(location.getLatitude()).append("]");
        logString.append(" LNG:[" + location.getLongitude()).append("]");
        logString.append(" TIME:[" + location.getTime()).append("]");
        logString.append(" ACCURACY:[" + location.getAccuracy()).append("]");
        logString.append(" ALT:[" + location.getAltitude()).append("]");
        logString.append(" SPD:[" + location.getSpeed()).append("]");
        logString.append(" BEAR:[" + location.getBearing()).append("]");
        Logger.log(logString.toString());
        DataCollecterActivity.telematicsUploader.addRecord(logString.toString(), DeviceInfo.identityString());
    }
}
