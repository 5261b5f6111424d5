/*
 * Main screen of the collector. On creation it loads preferences, wires its buttons and checks the
 * stored email. Once that check passes, it starts the remote-log and telematics upload buffers,
 * the OBD link (Bluetooth or WiFi, by preference) and location tracking, at most once per process.
 * The OBD, log and upload listeners hold this activity and post their results to its UI thread,
 * where they reach the static status fragment and the log overlay. Returning from SettingsActivity
 * triggers a new validation, which also pushes the WiFi-only choice into both buffers.
 */
package net.quaritor.mcote.datacollector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.quaritor.mcote.bluetooth.CrashReportHandler;
import net.quaritor.mcote.bluetooth.DataBufferLocal;
import net.quaritor.mcote.bluetooth.DeviceInfo;
import net.quaritor.mcote.bluetooth.LocationTracker;
import net.quaritor.mcote.bluetooth.Logger;
import net.quaritor.mcote.bluetooth.ObdBluetoothConnector;
import net.quaritor.mcote.bluetooth.ObdPrefs;
import net.quaritor.mcote.bluetooth.ObdUtils;
import net.quaritor.mcote.bluetooth.PidRegistry;
import net.quaritor.mcote.bluetooth.ServerConfig;
import net.quaritor.mcote.bluetooth.WifiConnector;

public class DataCollecterActivity extends Activity
{
    private static TextView errorText;
    private static TextView dateVersionText;
    /**
     * Static, so it outlives this activity instance: initServices runs at most once per process
     * even if onCreate runs again.
     */
    private static boolean initialized = false;

    // settings
    private static int settingsRequestCode = 123;
    private static Button settingsButton;

    // servers
    static DataBufferLocal telematicsUploader;
    private static DataBufferLocal remoteLogUploader;

    /**
     * Set in onCreate from the layout, and read by the location, OBD and web-method callbacks to
     * colour their status views.
     */
    static StatusFragment statusFragment;

    /**
     * Checks the stored email, applies the WiFi-only flag, and starts the services on the first
     * pass that validates. A failed check leaves the services unstarted and shows a prompt in the
     * error banner.
     */
    private void validateAndApplySettings() {
        boolean validated = true;

        // email
        String email = ObdPrefs.getEmailAddress();
        Logger.log("verifying EMAIL: " + email);
        if (email.trim().equals("") || !email.contains("@") || !email.contains(".")) {
            // update banner
            errorText.setText("please enter email address");
            validated = false;
        }
        else {
            errorText.setText("");
            DeviceInfo.setHeader(DeviceInfo.DeviceInfoKey.EMAIL,email);
        }

        // WiFi only
        boolean wifiOnly = ObdPrefs.isWifiOnly();
        Logger.log("force WiFi only: " + wifiOnly);
        // Both buffers are null until the first successful validation, so the flag is pushed here
        // only once they exist; at start they take it from their constructor instead.
        if (remoteLogUploader != null) remoteLogUploader.setWifiOnly(wifiOnly);
        if (telematicsUploader != null) telematicsUploader.setWifiOnly(wifiOnly);

        // initialize
        if (validated && !initialized) {
            initialized = true;

            initServices();
        }
    }

    private void initServices() {
        SQLiteDatabase sqliteDatabase = openOrCreateDatabase("DB_CC", Context.MODE_PRIVATE, null);
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        // servers
        remoteLogUploader = new DataBufferLocal(new WebMethodListener(this), connectivityManager, sqliteDatabase, "TBL_REMOTELOGS", "api/remotelog", 2000,60000, ObdPrefs.isWifiOnly());
        remoteLogUploader.start();
        Logger.setSink(remoteLogUploader);
        Logger.log("--------- onCreate");

        // header info
        DeviceInfo.collectBuildInfo();
        DeviceInfo.setHeader(DeviceInfo.DeviceInfoKey.APPBUILDTIME,ObdUtils.formatMillis(1484765394827L));
        DeviceInfo.setHeader(DeviceInfo.DeviceInfoKey.APPVNAME,"0.45");
        DeviceInfo.setHeader(DeviceInfo.DeviceInfoKey.APPVCODE,Integer.toString(9));
        dateVersionText.setText(DeviceInfo.versionString());

        // pid registry
        PidRegistry.registerDefinitions();

        // live log overlays
        LogOverlay.initialize(this);

        // upload telematics data
        telematicsUploader = new DataBufferLocal(new WebMethodListener(this), connectivityManager, sqliteDatabase, "TBL_TELEMATICS", "api/uploadtelematics", 2000, 10000, ObdPrefs.isWifiOnly());
        telematicsUploader.start();

        // upload initial settings (header data) to telematics endpoint
        String headerString = DeviceInfo.toHeaderString();
        Logger.log(headerString + " (initial)");
        telematicsUploader.addRecord(headerString, DeviceInfo.identityString());
        // Called only after the header string has been queued on the telematics buffer.
        DeviceInfo.clearHeaderChanged();

        // collect/connect OBD
        if (ObdPrefs.isObdConnectionEnabled()) {
            ObdBluetoothConnector.initialize(new ObdListener(this),new LogListener(this), this, telematicsUploader);
        } else {
            new WifiConnector(new EmptyStatusListener(this), this, "OBDLink MX", "qsg8.1cmf.e6vb", System.getProperty("mcote.obd.host", "192.168.0.10"), Integer.getInteger("mcote.obd.port", 35000) ).connect();
        }

        // collect geolocation data
        new LocationTracker(this, new LocationListener(this));
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is ignored, so a cancelled settings screen also revalidates; this is how a
		// first valid email entered there starts the services.
		if (requestCode == settingsRequestCode) {
            validateAndApplySettings();
        }
	}

    @Override
    public void onBackPressed() {
        // Sends the task to the background instead of finishing the activity, so collection keeps
        // running.
        moveTaskToBack(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_collecter);

        // catch unhandled exceptions
        Thread.setDefaultUncaughtExceptionHandler(new CrashReportHandler());

        // Both must be ready before validateAndApplySettings, at the end of this method, reads the
        // preferences.
        ServerConfig.init();
        ObdPrefs.init(this);

        // status indicators
        statusFragment = (StatusFragment) getFragmentManager().findFragmentById(R.id.statusfragment);

        // banner
        errorText = (TextView) findViewById(R.id.txtError);
        dateVersionText = (TextView) findViewById(R.id.txtDateVersion);

        // settings
        settingsButton = (Button) findViewById(R.id.buttonSettings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), SettingsActivity.class);
                startActivityForResult(intent, settingsRequestCode);
            }
        });

        // trouble codes
        findViewById(R.id.buttonReadDtc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ObdBluetoothConnector.requestDtcRead();
            }
        });
        findViewById(R.id.buttonClearDtc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ObdBluetoothConnector.requestDtcClear();
            }
        });

        // don't finish on touches outside the window
        setFinishOnTouchOutside(false);

        // Runs last, after the views and preferences exist; with no valid email stored, the
        // services wait for the settings screen.
        validateAndApplySettings();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops any pending Bluetooth connection when the activity is destroyed.
        ObdBluetoothConnector.cancelConnect();

        Logger.log("DataCollector.onDestroy(). isFinishing: " + isFinishing());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
