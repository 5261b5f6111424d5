/*
 * Receives each location fix that LocationTracker passes on from the fused location API.
 */
package net.quaritor.mcote.bluetooth;

import android.location.Location;

public interface LocationCallback {

    public void onLocation( Location location);
}
