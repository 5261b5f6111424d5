/*
 * Acts as the phone around the app under Robolectric. It sets the shadows of Android services,
 * then runs the main looper so the app reacts. Time follows the real clock: each idle moves the
 * looper on by the wall time since the last idle, so the app's timers keep pace with other
 * threads. Tests launch the activity, set Bluetooth and networks, feed GPS fixes and read the
 * screen back as text. The clock mark is static and shared, and a new Phone restarts it.
 */
package net.quaritor.mcote.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import net.quaritor.mcote.datacollector.DataCollecterActivity;
import net.quaritor.mcote.datacollector.R;
import net.quaritor.mcote.datacollector.SettingsActivity;
import net.quaritor.mcote.stubs.Elm327Dongle;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * The phone's part in Robolectric: the system services, the paired dongle, the networks, the GPS,
 * and the user's taps. The app itself runs unchanged.
 */
public class Phone {
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public final Context context = RuntimeEnvironment.getApplication();
    public ActivityController<DataCollecterActivity> controller;
    public DataCollecterActivity main;
    /** Real time up to which the phone's clock has moved on. */
    private static long clockAt;

    public Phone() {
        // Resets the shared clock mark, so the first idle does not jump the looper by time that
        // passed before this phone existed.
        clockAt = System.currentTimeMillis();
    }

    /** Runs the main looper, the phone's clock moved on with the real time that has passed. */
    public static void idle() {
        long now = System.currentTimeMillis();
        // If clockAt was 1000 ms ago, the looper runs every task due in the next 1000 ms of its
        // clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clockAt));
        clockAt = now;
    }

    /** Runs the main looper until the condition holds; false when the time runs out. */
    public static boolean waitFor(long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            idle();
            // The condition is checked right after each idle, so it sees what the app did in that
            // step. One more idle and check still happen once the deadline has passed.
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                // Sleeps between rounds so other threads get real time to act.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as if the time had run out.
                return false;
            }
        }
    }

    public DataCollecterActivity launch() {
        // setup() takes the activity through create, start and resume, so its first screen is
        // ready on return.
        controller = Robolectric.buildActivity(DataCollecterActivity.class).setup();
        main = controller.get();
        return main;
    }

    /** Opens Settings with the button, fills it in as a user would and taps Save, or Cancel when email is null. */
    public SettingsActivity settings(String email, Boolean wifiOnly, String transport) {
        main.findViewById(R.id.buttonSettings).performClick();
        // The Settings button only records a started intent, and the Settings activity is then
        // built from that intent by hand.
        Intent intent = shadowOf(main).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        if (email == null) {
            settings.findViewById(R.id.buttonCancel).performClick();
        } else {
            ((TextView) settings.findViewById(R.id.txtEmail)).setText(email);
            if (wifiOnly != null) ((CheckBox) settings.findViewById(R.id.chkWiFiOnly)).setChecked(wifiOnly);
            if (transport != null) {
                Spinner spinner = settings.findViewById(R.id.spinnerTransport);
                for (int i = 0; i < spinner.getCount(); i++) {
                    // Each item equal to transport is selected in turn, so the last match wins.
                    // With no match the spinner keeps its selection.
                    if (transport.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
                }
            }
            settings.findViewById(R.id.buttonSave).performClick();
        }
        // Hands the Settings result back to the main activity as the system would, and the idle
        // after it runs whatever that queued.
        shadowOf(main).receiveResult(intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        idle();
        return settings;
    }

    /** Pairs the dongle under a name and serves the app's Bluetooth socket with it. */
    public BluetoothDevice pairDongle(String name, Elm327Dongle dongle, boolean bluetoothOn) throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:1D:A5:68:98:8B");
        shadowOf(device).setName(name);
        // As the only bonded device, this is the whole list the app searches by name.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // With false the app still finds the device but sees Bluetooth off.
        shadowOf(adapter).setEnabled(bluetoothOn);
        if (dongle != null) {
            BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            // The dongle reads what is written to the socket and feeds its replies into the
            // socket's input.
            dongle.start(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        }
        // Returned so a test can shape the socket further, for example to make connecting fail.
        return device;
    }

    /** Turns Bluetooth on as the system does after the app asked for it. */
    public void bluetoothTurnedOn() {
        // Enabled before the broadcast, so a receiver that checks the adapter already sees it on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_TURNING_ON)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
    }

    /** Sets the Wi-Fi state that ConnectivityManager reports. */
    public void wifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(connected));
    }

    private static NetworkInfo network(boolean connected) {
        // The network is always marked available; only its two states follow connected.
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    /** The phone is on a Wi-Fi network: its connection info names it. */
    public void onWifiNetwork(String ssid) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wm).setConnectionInfo(info);
    }

    /** True once the app has asked WifiManager to join the network, which the phone then does. */
    public boolean joiningWifi(String ssid) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Android reports an SSID in double quotes, so the name is wrapped in quotes before the
        // comparison.
        return ("\"" + ssid + "\"").equals(wm.getConnectionInfo().getSSID());
    }

    /** Joins the Wi-Fi network and sends the connectivity broadcast as newer systems do: the network names no extra info. */
    public void joinedWifi(String ssid) {
        onWifiNetwork(ssid);
        NetworkInfo info = network(true);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sets both the Wi-Fi entry and the active network, so either lookup sees it connected.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        shadowOf(cm).setActiveNetworkInfo(info);
        // Sent after the state is set, so a receiver that reads ConnectivityManager finds the new
        // network.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI));
        idle();
    }

    /** A GPS fix, stamped with the phone's clock. */
    public void gpsFix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // Stamped from SystemClock, which idle moves with real time, so successive fixes keep the
        // phone clock's order.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        // Hands the fix to the registered location listeners, and the idle then runs whatever they
        // queued.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    public String text(int id) {
        // Throws ClassCastException when the view is not a TextView.
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** What the main screen shows, a line a view. */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        // The fixed labels make screens comparable as plain strings, which AppStart relies on to
        // print only changes.
        sb.append("banner  : ").append(text(R.id.txtError)).append('\n');
        sb.append("version : ").append(text(R.id.txtDateVersion)).append('\n');
        sb.append("OBD     : ").append(text(R.id.obdstatus)).append('\n');
        sb.append("web     : ").append(text(R.id.webmethodstatus)).append('\n');
        sb.append("location: ").append(text(R.id.locationstatus)).append('\n');
        ViewGroup layout = main.findViewById(R.id.RelativeLayout1);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            // Keeps views whose ids were given at runtime. Resource ids have a nonzero top byte
            // and so are at least 0x01000000, which means an id like 0x7f0a0012 is skipped. Ids up
            // to 1000 are skipped too.
            if (child.getId() > 1000 && child.getId() < 0x01000000 && child instanceof TextView) {
                sb.append("overlay : ").append(((TextView) child).getText()).append('\n');
            }
        }
        return sb.toString();
    }
}
