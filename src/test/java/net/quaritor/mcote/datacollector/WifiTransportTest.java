/*
 * Tests of the Wi-Fi OBD transport, with the Elm327Dongle stub (dongle) answering behind the
 * network "OBDLink MX". Choosing WiFi in settings turns the Bluetooth link off and makes the app
 * ask to join that network. Only after phone.joinedWifi reports the join does the app connect and
 * send ATZ. The reply to ATZ is then logged to TBL_REMOTELOGS.
 */
package net.quaritor.mcote.datacollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.quaritor.mcote.bluetooth.ObdPrefs;
import net.quaritor.mcote.start.Phone;
import net.quaritor.mcote.stubs.Elm327Dongle;

import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class WifiTransportTest extends AppTestBase {

    @Test
    public void choosingWifiStoresItAndStopsBluetooth() throws Exception {
        saved("driver@example.com", true, true);
        phone.pairDongle("OBDII", dongle, true);
        phone.launch();
        assertTrue(Phone.waitFor(20000, () -> phone.text(R.id.obdstatus).equals("connected: OBDII")));

        phone.settings("driver@example.com", null, "WiFi");
        // Choosing WiFi clears isObdConnectionEnabled, and the Bluetooth status then reads "BT
        // stopped".
        assertFalse(ObdPrefs.isObdConnectionEnabled());
        assertTrue(Phone.waitFor(10000, () -> phone.text(R.id.obdstatus).equals("BT stopped")));
    }

    @Test
    public void joinsDongleNetworkThenSendsAtz() throws Exception {
        phone.launch();
        phone.settings("driver@example.com", null, "WiFi");
        assertTrue(Phone.waitFor(5000, () -> phone.joiningWifi("OBDLink MX")));
        // While asked to join, the app sends nothing until the join is reported.
        assertTrue(dongle.commands.isEmpty());

        phone.joinedWifi("OBDLink MX");
        assertTrue(Phone.waitFor(5000, () -> anyRecord("TBL_REMOTELOGS", Elm327Dongle.GREETING)));
        assertEquals("ATZ", dongle.commands.get(0));

        // a later network change starts no second init
        phone.joinedWifi("OBDLink MX");
        // waitFor gives false after 1 s because the command count stays at one.
        assertFalse(Phone.waitFor(1000, () -> dongle.commands.size() > 1));
    }

    @Test
    public void dongleSlowToAnswerAtzLeavesTheMainThreadFree() throws Exception {
        // This socket takes connections into its backlog but never reads or answers. The app is
        // pointed at its port through mcote.obd.port.
        ServerSocket slowDongle = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        System.setProperty("mcote.obd.port", Integer.toString(slowDongle.getLocalPort()));
        phone.launch();
        phone.settings("driver@example.com", null, "WiFi");
        assertTrue(Phone.waitFor(5000, () -> phone.joiningWifi("OBDLink MX")));

        // the dongle takes the connection but answers ATZ only by going away, 3 s later
        Executors.newSingleThreadScheduledExecutor().schedule(() -> { slowDongle.close(); return null; }, 3, TimeUnit.SECONDS);
        long start = System.currentTimeMillis();
        phone.joinedWifi("OBDLink MX");
        // joinedWifi must return within 2 s, before the 3 s close, so the wait for the ATZ reply
        // cannot happen on the calling thread.
        assertTrue(System.currentTimeMillis() - start < 2000);
        assertTrue(Phone.waitFor(5000, () -> anyRecord("TBL_REMOTELOGS", "Connection reset")));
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
