package net.quaritor.mcote.datacollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.quaritor.mcote.bluetooth.ObdPrefs;
import net.quaritor.mcote.start.Phone;
import net.quaritor.mcote.stubs.Elm327Dongle;

import org.junit.Test;

public class WifiTransportTest extends AppTestBase {

    @Test
    public void choosingWifiStoresItAndStopsBluetooth() throws Exception {
        saved("driver@example.com", true, true);
        phone.pairDongle("OBDII", dongle, true);
        phone.launch();
        assertTrue(Phone.waitFor(20000, () -> phone.text(R.id.obdstatus).equals("connected: OBDII")));

        phone.settings("driver@example.com", null, "WiFi");
        assertFalse(ObdPrefs.isObdConnectionEnabled());
        assertTrue(Phone.waitFor(10000, () -> phone.text(R.id.obdstatus).equals("BT stopped")));
    }

    @Test
    public void joinsDongleNetworkThenSendsAtz() throws Exception {
        phone.launch();
        phone.settings("driver@example.com", null, "WiFi");
        assertTrue(Phone.waitFor(5000, () -> phone.joiningWifi("OBDLink MX")));
        assertTrue(dongle.commands.isEmpty());

        phone.joinedWifi("OBDLink MX");
        assertEquals("ATZ", dongle.commands.get(0));
        assertTrue(anyRecord("TBL_REMOTELOGS", Elm327Dongle.GREETING));
    }

    @Test
    public void alreadyOnDongleNetworkSendsAtzAtOnce() {
        phone.onWifiNetwork("OBDLink MX");
        saved("driver@example.com", true, false);
        phone.launch();

        assertTrue(Phone.waitFor(5000, () -> dongle.commands.contains("ATZ")));
        assertTrue(Phone.waitFor(5000, () -> anyRecord("TBL_REMOTELOGS", Elm327Dongle.GREETING)));
    }
}
