package net.quaritor.mcote.datacollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.quaritor.mcote.start.Phone;

import org.junit.Test;

public class BluetoothObdTest extends AppTestBase {

    private void connected(boolean bluetoothOn) throws Exception {
        saved("driver@example.com", true, true);
        phone.pairDongle("OBDII", dongle, bluetoothOn);
        phone.launch();
    }

    private boolean overlay(String line) {
        return phone.screen().contains("overlay : " + line + "\n");
    }

    @Test
    public void collectsValuesVinAndRecords() throws Exception {
        dongle.rpm = 812.5;
        connected(true);

        assertTrue(Phone.waitFor(20000, () -> overlay("RPM : 812.5") && overlay("Fuel : 60.0")));
        assertEquals("connected: OBDII", phone.text(R.id.obdstatus));
        assertTrue(overlay("VIN : 1HGCM82633A004352"));
        assertTrue(overlay("EngineCoolantTemp : 83"));
        assertTrue(anyRecord("TBL_TELEMATICS", "[OBD]MAF:[12.5]IMAP:[101]Speed:[50]RPM:[812.5]"));
        assertTrue(anyRecord("TBL_TELEMATICS", "VIN:[1HGCM82633A004352]"));
        assertTrue(dongle.commands.contains("ATCRA7E8"));

        phone.controller.pause().stop().destroy();
        assertTrue(Phone.waitFor(10000, () -> phone.text(R.id.obdstatus).equals("BT stopped")));
    }

    @Test
    public void readAndClearTroubleCodesOnRequest() throws Exception {
        connected(true);
        assertTrue(Phone.waitFor(20000, () -> overlay("RPM : 1726.0")));

        phone.main.findViewById(R.id.buttonReadDtc).performClick();
        assertTrue(Phone.waitFor(10000, () -> anyRecord("TBL_TELEMATICS", "\"storedDTCs\":[\"P0133\",\"P0420\"]")));
        assertTrue(anyRecord("TBL_TELEMATICS", "\"isMILon\":true,\"numDTCs\":2"));
        assertTrue(dongle.commands.contains("02 00 00") && dongle.commands.contains("02 00 01"));

        phone.main.findViewById(R.id.buttonClearDtc).performClick();
        assertTrue(Phone.waitFor(10000, () -> dongle.commands.contains("04") && dongle.storedCodes.isEmpty()));
    }

    @Test
    public void noKnownDonglePairedIsReported() throws Exception {
        saved("driver@example.com", true, true);
        phone.pairDongle("Headset", null, true);
        phone.launch();

        assertEquals("BT device not found", phone.text(R.id.obdstatus));
    }

    @Test
    public void bluetoothOffIsTurnedOnAndConnectsAfterStateOn() throws Exception {
        connected(false);
        assertEquals("BT initializing...", phone.text(R.id.obdstatus));
        assertTrue(android.bluetooth.BluetoothAdapter.getDefaultAdapter().isEnabled());

        phone.bluetoothTurnedOn();
        assertTrue(Phone.waitFor(20000, () -> phone.text(R.id.obdstatus).equals("connected: OBDII")));
    }
}
