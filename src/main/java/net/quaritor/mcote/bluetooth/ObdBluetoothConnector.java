/*
 * Finds a paired Bluetooth OBD adapter and starts a ConnectThread for it, keeping all state in
 * static fields; the protected ones are visible to other classes in the package. initialize must
 * run first. It stores the callbacks, context and output buffer, then does one of three things:
 * stops if the device has no adapter, waits for Bluetooth to switch on through stateReceiver, or
 * goes straight to startConnection. startConnection filters bonded devices by name, puts the
 * last-used one first and launches the thread. The request flags and cancelConnect let callers
 * steer that thread afterwards.
 */
package net.quaritor.mcote.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

public class ObdBluetoothConnector {
    protected static final UUID SPP_UUID =  UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    protected static boolean dtcClearRequested = false;
    protected static boolean dtcReadRequested = false;

    /**
     * Rebuilt by every startConnection from bonded devices whose name exactly matches a known
     * name, so each entry has a non-null name.
     */
    protected static ArrayList<BluetoothDevice> candidateDevices;
    protected static BluetoothAdapter adapter;
    protected static ResponseCallback statusListener;
    protected static ValueCallback valueListener;
    protected static DataBufferLocal telematicsUploader;
    private static Context context;
    private static ArrayList<String> knownDeviceNames;

    /**
     * Holds the latest thread started by startConnection. It is null until then, which
     * cancelConnect checks for.
     */
    private static ConnectThread connectThread;

    public static void cancelConnect() {
        if (connectThread != null)
            connectThread.cancel();
    }

    /** Asks the connect thread to read the trouble codes on its next cycle. */
    public static void requestDtcRead() {
        dtcReadRequested = true;
    }

    /** Asks the connect thread to clear the trouble codes on its next cycle. */
    public static void requestDtcClear() {
        dtcClearRequested = true;
    }

    /** Starts connecting to a paired OBD device, turning Bluetooth on first if it is off. */
    public static void initialize(
            ResponseCallback statusCallback,
            ValueCallback valueCallback,
            Context contextLocal,
            DataBufferLocal output
    ) {
        statusListener = statusCallback;
        valueListener = valueCallback;
        // The context is kept so that stateReceiver can unregister itself from the same context it
        // was registered on.
        context = contextLocal;
        telematicsUploader = output;
        // Only the clear request is reset here, so a read requested before initialize is still
        // pending afterwards.
        dtcClearRequested = false;
        if (statusListener != null) statusListener.onResult(1, "BT initializing..." );

        adapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter the method only logs: no further status reaches the callback and no
        // thread starts.
        if (adapter == null) {
            Logger.log("device does not support bluetooth");
        }

        else if (adapter != null && !adapter.isEnabled() ) {
            Logger.log("bluetooth is not on, turning it on...");
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            // The receiver is registered before enable() so that the STATE_ON broadcast cannot be
            // missed.
            context.registerReceiver(stateReceiver, filter);
            adapter.enable();
        } else {
            startConnection();
        }
    }

    private static void startConnection() {
        Logger.log("getting BT devices...");

        knownDeviceNames = new ArrayList();
        knownDeviceNames.add("OBDLink MX");
        knownDeviceNames.add("OBDII");
        knownDeviceNames.add("obd-2");

        candidateDevices = new ArrayList();
        Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                Logger.log("BT device: " + device.getName() + "  @  " + device.getAddress());
                // ArrayList.contains uses equals, so matching is exact and case-sensitive, and a
                // device with a null name never matches.
                if ( knownDeviceNames.contains(device.getName()) ) {
                    Logger.log(" ^ found potential BT device.");
                    candidateDevices.add(device);
                }
            }
        }

        int btDeviceCount = candidateDevices.size();

        if (btDeviceCount > 0) {

            // Reordering only matters with two or more candidates; with one, index 0 is already
            // the only choice.
            if (btDeviceCount >= 2) {
                String btName = ObdPrefs.getLastBtPairName();
                if (btName.isEmpty())
                    Logger.log("Previous BT OBD connection is unknown");
                else {
                    Logger.log("Previous BT OBD connection is " + btName + " move it to the top of the connect list");
                    int lastUsedIndex = -1;
                    // If several candidates share the saved name, the last one found is moved. For
                    // example, candidates [OBDII, OBDLink MX] with saved name OBDLink MX give
                    // lastUsedIndex 1, and the swap yields [OBDLink MX, OBDII]. A match at index
                    // 0, or no match, leaves the list unchanged.
                    for (int i = 0; i < candidateDevices.size(); i++)
                        if (candidateDevices.get(i).getName().equals(btName)) lastUsedIndex = i;
                    if (lastUsedIndex >= 1)
                        java.util.Collections.swap(candidateDevices, lastUsedIndex, 0);
                }
            }

            Logger.log("Starting BT connection thread with " + btDeviceCount + " possible devices");
            // The list is filled and reordered before the thread starts, and connectThread then
            // points at this new thread.
            connectThread = new ConnectThread();
            connectThread.start();
        } else {
            Logger.log("No available BT devices!");
            if (statusListener != null) statusListener.onResult(1, "BT device not found");
        }
    }

    // bluetooth state change observer
    private static final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Logger.log("BT state change: off");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Logger.log("BT state change: turning off...");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Logger.log("BT state change: on");
                        // This is the only path that starts a connection after initialize had to
                        // enable Bluetooth. It runs once: the connect thread then reconnects by itself.
                        ObdBluetoothConnector.context.unregisterReceiver(this);
                        startConnection();
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Logger.log("BT state change: turning on...");
                        break;
                }
            }
        }
    };
}
