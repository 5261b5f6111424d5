/*
 * Checks how the app handles location. A GPS fix updates the location indicator and is queued as a
 * telematics record. With both providers off, the app opens the system location settings.
 */
package net.quaritor.mcote.datacollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

public class LocationTest extends AppTestBase {

    @Test
    public void fixShowsOnIndicatorAndIsQueued() {
        // OBD is left off, so only the location path runs.
        saved("driver@example.com", true, false);
        phone.launch();
        phone.gpsFix(43.6532, -79.3832);

        assertEquals("lat/lng: (43.6532,-79.3832)", phone.text(R.id.locationstatus));
        assertEquals(Color.GREEN, ((ColorDrawable) phone.main.findViewById(R.id.locationstatus).getBackground()).getColor());
        assertTrue(anyRecord("TBL_TELEMATICS", "[LOCATION] "));
        assertTrue(anyRecord("TBL_TELEMATICS", "LAT:[43.6532] LNG:[-79.3832]"));

        // Moves the phone's clock 6 s ahead, so the second fix carries a later elapsed-realtime
        // stamp than the first.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        phone.gpsFix(43.6542, -79.3822);

        assertEquals("lat/lng: (43.6542,-79.3822)", phone.text(R.id.locationstatus));
        assertTrue(anyRecord("TBL_TELEMATICS", "LAT:[43.6542] LNG:[-79.3822]"));
    }

    @Test
    public void bothProvidersOffOpensLocationSettings() {
        LocationManager manager = (LocationManager) phone.context.getSystemService(Context.LOCATION_SERVICE);
        // Both providers are turned off before launch, and the assertion follows launch directly,
        // so the app checks them while starting.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        saved("driver@example.com", true, false);
        phone.launch();

        // Only the next started activity is read, so opening the location settings must be the
        // first activity the app starts.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(phone.main).getNextStartedActivity().getAction());
    }
}
