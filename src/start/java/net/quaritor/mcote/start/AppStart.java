/*
 * Runs the app under Robolectric for a set number of seconds against a local dongle and a local
 * upload server, and prints the main screen each time it changes. Both addresses reach the app
 * through system properties, so they are set before the phone launches. The loop drives the Wi-Fi
 * join, the GPS fixes and the looper.
 */
package net.quaritor.mcote.start;

import android.os.SystemClock;

import net.quaritor.mcote.stubs.Elm327Dongle;
import net.quaritor.mcote.stubs.TelematicsServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric as a phone would: the dongle stand-in is paired as "OBDII" (or
 * joined over Wi-Fi), the server stand-in takes the uploads, Wi-Fi is connected and GPS fixes come
 * in. Properties: mcote.email (typed into Settings and saved), mcote.transport (BT or WiFi),
 * mcote.seconds (how long it runs).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static void main(String[] args) {
        // Goes through JUnit instead of calling run directly, so the Robolectric runner sets up
        // the Android environment first.
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String email = System.getProperty("mcote.email");
        String transport = System.getProperty("mcote.transport", "BT");
        int seconds = Integer.getInteger("mcote.seconds", 30);

        // Port 0 lets the server pick a free port, and its URL then reaches the app through a
        // system property.
        TelematicsServer server = new TelematicsServer(0, System.out);
        System.setProperty("mcote.server.url", server.baseUrl());
        Elm327Dongle dongle = new Elm327Dongle();
        dongle.obdReplyDelayMs = 100;
        System.setProperty("mcote.obd.host", "127.0.0.1");
        // listen(0) returns the port actually bound, and that port is published for a Wi-Fi
        // connection to the dongle.
        System.setProperty("mcote.obd.port", Integer.toString(dongle.listen(0)));

        Phone phone = new Phone();
        phone.wifi(true);
        // For Wi-Fi the device is paired with no dongle behind its socket, so the dongle can only
        // be reached over the TCP port.
        phone.pairDongle("OBDII", "BT".equals(transport) ? dongle : null, true);
        phone.launch();
        String shown = phone.screen();
        print(shown);
        if (email != null) {
            phone.settings(email, null, transport);
        }
        boolean joined = false;
        long nextFix = 0;
        long end = System.currentTimeMillis() + seconds * 1000L;
        for (int tick = 0; System.currentTimeMillis() < end; tick++) {
            // The condition never holds, so this only runs the main looper for about 200 ms of
            // real time.
            Phone.waitFor(200, () -> false);
            // Joins once, and only after the app has itself asked to join that network.
            if (!joined && "WiFi".equals(transport) && phone.joiningWifi("OBDLink MX")) {
                phone.joinedWifi("OBDLink MX");
                joined = true;
            }
            // A fix comes every 6 s of the phone's clock, and each tick moves it 0.0001 degrees;
            // tick 10 gives 43.6542, -79.3822.
            if (SystemClock.elapsedRealtime() >= nextFix) {
                phone.gpsFix(43.6532 + tick * 0.0001, -79.3832 + tick * 0.0001);
                nextFix = SystemClock.elapsedRealtime() + 6000;
            }
            String now = phone.screen();
            if (!now.equals(shown)) {
                print(now);
                shown = now;
            }
        }
        server.stop();
    }

    private static void print(String screen) {
        System.out.println("---- screen ----\n" + screen);
    }
}
