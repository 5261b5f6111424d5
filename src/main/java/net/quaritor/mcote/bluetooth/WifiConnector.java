/*
 * Joins a given WiFi network, then sends an ATZ command over TCP to a host and port and logs the
 * reply. connect starts ConnectThread. If the device is already on the SSID, the thread sends the
 * command at once. Otherwise it registers WifiStateReceiver for WiFi and connectivity broadcasts,
 * then adds and enables the network; the receiver sends the command once the active network is
 * that WiFi. TCP failures reach the ResponseCallback with status 1, while success is only logged.
 */
package net.quaritor.mcote.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public class WifiConnector {

    /**
     * Static, so every instance shares the last context passed to a constructor; the receiver
     * registers and unregisters through it.
     */
    private static Context appContext;

    private String ssid;
    /**
     * WifiInfo.getSSID and WifiConfiguration.SSID use the name wrapped in double quotes, e.g.
     * MyNet becomes "MyNet", so comparisons use this form.
     */
    private String quotedSsid;
    private String password;
    /**
     * preSharedKey takes a passphrase in the same quoted form.
     */
    private String quotedPassword;
    private String host;
    private int port;

    private ResponseCallback callback;
    /**
     * Set by connect before the thread runs, and used later by the receiver to send the command.
     */
    private ConnectThread connectThread;

    public WifiConnector(ResponseCallback callback, Context appContext, String ssid, String password, String host, int port) {
        this.callback = callback;
        WifiConnector.appContext = appContext;
        this.ssid = ssid;
        this.quotedSsid = String.format("\"%s\"", ssid);
        this.password = password;
        this.quotedPassword = String.format("\"%s\"", password);
        this.host = host;
        this.port = port;
    }

    class ConnectThread extends Thread {
        private boolean running;


        /**
         * Collects characters until the adapter's > prompt or end of stream, leaving the prompt
         * out. On an I/O error the exception text is appended, so the caller still gets a string
         * to log.
         */
        public String readResponse(InputStream inputStream) {
            StringBuilder sb = new StringBuilder();
            int value;
            char chRead;

            try {
                // read until the '>' prompt or the end of the stream
                while ((value = inputStream.read()) != -1 && (chRead = (char) (byte) value) != '>') {
                    sb.append(chRead);
                }
            } catch (IOException e) {
                Logger.logException(e);
                sb.append(e.toString());
            }

            return sb.toString();
        }


        /**
         * Opens a fresh socket on each call, sends ATZ ending in a carriage return, logs the reply
         * up to the prompt and closes the socket in every case. It blocks, so it runs on
         * ConnectThread or a separate thread.
         */
        public void sendInit() {
            Logger.log("Continuing TCP Init..");
            Socket socket = null;
            try {
                socket = new Socket(host, port);
                DataOutputStream dataOutputstream = new DataOutputStream(socket.getOutputStream());
                InputStream inputStream = socket.getInputStream();
                String initCmd = "ATZ\r";

                // getBytes uses the platform default charset, which for this ASCII command gives
                // one byte per character.
                dataOutputstream.write(initCmd.getBytes());
                dataOutputstream.flush();
                String response = readResponse(inputStream);
                Logger.log(response);
            } catch (Exception e) {
                Logger.logError("TCP exception", e);
                // Only the failure path reports to the callback, with status 1.
                callback.onResult(1, "TCP exception: " + e);
            } finally {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        // ignored, nothing to do
                    }
                }
            }
        }


        @Override
        public void run() {
            running = true;

            WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            String connectedSsid = wifiInfo.getSSID();

            // getSSID returns the quoted name, so a match with quotedSsid skips straight to
            // sendInit below.
            if (!quotedSsid.equals(connectedSsid)) {
                Logger.log("wifi Connecting to SSID " + ssid);

                // listen for wifi state changes to see if/when we connect; one receiver for all
                // four, unregistered once it continues the init
                WifiStateReceiver receiver = new WifiStateReceiver();
                IntentFilter filter = new IntentFilter("android.net.wifi.WIFI_STATE_CHANGED");
                appContext.registerReceiver(receiver, filter);

                filter = new IntentFilter("android.net.wifi.STATE_CHANGE");
                appContext.registerReceiver(receiver, filter);

                filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
                appContext.registerReceiver(receiver, filter);

                filter = new IntentFilter("android.net.wifi.supplicant.CONNECTION_CHANGE");
                appContext.registerReceiver(receiver, filter);

                // connect to the wifi
                WifiConfiguration conf = new WifiConfiguration();
                conf.SSID = quotedSsid;
                conf.preSharedKey = quotedPassword;

                // addNetwork returns the new network id. enableNetwork with true selects that id
                // and disables the others, after disconnect has dropped the current network.
                int netId = wifiManager.addNetwork(conf);
                wifiManager.disconnect();
                boolean success = wifiManager.enableNetwork(netId, true);
                // The result is only logged; the receiver decides whether the command is sent.
                success = wifiManager.reconnect() && success;
                Logger.log("Wifi Connection success: " + success);
            } else {
                Logger.log("wifi already connected to " + ssid);
                sendInit();
            }
        }
    }

    public class WifiStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String extras = "";
            // Lists every extra as key, value and class for the log line.
            for (String key : intent.getExtras().keySet()) {
                Object value = intent.getExtras().get(key);
                extras += String.format("%s %s (%s)", key, value.toString(), value.getClass().getName());
            }

            Logger.log("WIFI BR Intent: " + intent.toString() + " extras: " + extras);
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            // Continues only when the active network is WiFi, connected and on the target SSID.
            // Other broadcasts, such as intermediate state changes while joining, are logged and
            // ignored.
            if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI && activeNetwork.isConnected() &&
                    quotedSsid.equals(wifiManager.getConnectionInfo().getSSID())) {
                Logger.log("connected to wifi, continuing initialization... ");
                // Unregistering first means later broadcasts cannot start the command a second
                // time.
                appContext.unregisterReceiver(this);
                // socket work stays off the main thread
                new Thread() {
                    @Override
                    public void run() {
                        connectThread.sendInit();
                    }
                }.start();
            } else {
                Logger.log("error Don't have Wifi Connection");
            }
        }
    }

    /**
     * Each call starts a new ConnectThread and replaces the reference the receiver uses.
     */
    public void connect() {
        connectThread = new ConnectThread();
        connectThread.start();
    }
}
