/*
 * Drives the Bluetooth OBD path end to end. The app launches with saved settings and a device
 * paired as OBDII whose socket is served by the dongle. Each test then waits on the screen, the
 * buffered records or the commands the dongle received. The cases are normal collection, reading
 * and clearing trouble codes, an unknown device name, a connect that never succeeds, and Bluetooth
 * that starts off.
 */
package net.quaritor.mcote.datacollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import net.quaritor.mcote.bluetooth.ObdBluetoothConnector;
import net.quaritor.mcote.start.Phone;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

public class BluetoothObdTest extends AppTestBase {

    private void connected(boolean bluetoothOn) throws Exception {
        // Wi-Fi only and OBD enabled, saved before launch so the app starts with them.
        saved("driver@example.com", true, true);
        phone.pairDongle("OBDII", dongle, bluetoothOn);
        phone.launch();
    }

    private boolean overlay(String line) {
        // Matching the trailing newline makes this a whole-line match, so RPM : 812.5 does not
        // also match RPM : 812.55.
        return phone.screen().contains("overlay : " + line + "\n");
    }

    @Test
    public void collectsValuesVinAndRecords() throws Exception {
        dongle.rpm = 812.5;
        connected(true);

        // Waits up to 20 s of real time, with the looper running throughout, for both values to
        // appear.
        assertTrue(Phone.waitFor(20000, () -> overlay("RPM : 812.5") && overlay("Fuel : 60.0")));
        assertEquals("connected: OBDII", phone.text(R.id.obdstatus));
        assertTrue(overlay("VIN : 1HGCM82633A004352"));
        assertTrue(overlay("EngineCoolantTemp : 83"));
        assertTrue(anyRecord("TBL_TELEMATICS", "[OBD]MAF:[12.5]IMAP:[101]Speed:[50]RPM:[812.5]"));
        assertTrue(anyRecord("TBL_TELEMATICS", "VIN:[1HGCM82633A004352]"));
        assertTrue(dongle.commands.contains("ATCRA7E8"));

        phone.controller.pause().stop().destroy();
        // Destroying the activity must end the Bluetooth link, and the status text reports that.
        assertTrue(Phone.waitFor(10000, () -> phone.text(R.id.obdstatus).equals("BT stopped")));
    }

    @Test
    public void readAndClearTroubleCodesOnRequest() throws Exception {
        connected(true);
        // Waits for the first RPM value so the link is up before the button is pressed.
        assertTrue(Phone.waitFor(20000, () -> overlay("RPM : 1726.0")));

        phone.main.findViewById(R.id.buttonReadDtc).performClick();
        assertTrue(Phone.waitFor(10000, () -> anyRecord("TBL_TELEMATICS", "\"storedDTCs\":[\"P0133\",\"P0420\"]")));
        assertTrue(anyRecord("TBL_TELEMATICS", "\"isMILon\":true,\"numDTCs\":2"));
        assertTrue(anyRecord("TBL_TELEMATICS", "\"protocol\":\"AUTO, ISO 15765-4 (CAN 11/500)\""));
        assertTrue(dongle.commands.contains("02 00 00") && dongle.commands.contains("02 00 01"));

        phone.main.findViewById(R.id.buttonClearDtc).performClick();
        // Clearing is checked on the dongle's side: it must have received 04 and hold no stored
        // codes.
        assertTrue(Phone.waitFor(10000, () -> dongle.commands.contains("04") && dongle.storedCodes.isEmpty()));
    }

    @Test
    public void noKnownDonglePairedIsReported() throws Exception {
        saved("driver@example.com", true, true);
        phone.pairDongle("Headset", null, true);
        phone.launch();

        // Read right after launch with no wait, so the app reports the name mismatch during
        // startup.
        assertEquals("BT device not found", phone.text(R.id.obdstatus));
    }

    @Test
    public void cancelStopsRetryingWhenNoDongleAnswers() throws Exception {
        saved("driver@example.com", true, true);
        BluetoothDevice device = phone.pairDongle("OBDII", null, false);
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(Phone.SPP_UUID);
        // Every connect on this socket fails with this message, which the test then looks for in
        // the remote logs.
        shadowOf(socket).setConnectException(new IOException("no dongle in reach"));
        socket.close();
        ReflectionHelpers.setField(socket, "mDevice", device); // as on a phone, the socket knows its device
        phone.launch();
        // Bluetooth reports on but stays off for the channel 1 fallback, so no socket connects
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Announces STATE_ON while the adapter still reads off.
        phone.context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertTrue(Phone.waitFor(5000, () -> anyRecord("TBL_REMOTELOGS", "no dongle in reach")));

        ObdBluetoothConnector.cancelConnect();
        Thread connectThread = (Thread) get(ObdBluetoothConnector.class, null, "connectThread");
        // cancelConnect must end the retrying thread: it is joined for up to 15 s and must then be
        // dead.
        connectThread.join(15000);
        assertFalse(connectThread.isAlive());
    }

    @Test
    public void bluetoothOffIsTurnedOnAndConnectsAfterStateOn() throws Exception {
        connected(false);
        // Bluetooth started off, so the app waits. The adapter now reading enabled shows that the
        // app asked for it.
        assertEquals("BT initializing...", phone.text(R.id.obdstatus));
        assertTrue(android.bluetooth.BluetoothAdapter.getDefaultAdapter().isEnabled());

        // Sends the state change the app waits for, and only then does the connection come up.
        phone.bluetoothTurnedOn();
        assertTrue(Phone.waitFor(20000, () -> phone.text(R.id.obdstatus).equals("connected: OBDII")));
    }
}
