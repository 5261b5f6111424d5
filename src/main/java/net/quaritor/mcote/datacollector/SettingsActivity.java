/*
 * Settings screen that loads the email, WiFi-only flag and transport choice from ObdPrefs into its
 * widgets, and writes them back only on Save. Email input is filtered as it is typed but not
 * otherwise checked here; DataCollecterActivity validates it once this screen finishes. Choosing
 * WiFi transport cancels any Bluetooth connection attempt before the preference is stored.
 */
package net.quaritor.mcote.datacollector;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import net.quaritor.mcote.bluetooth.ObdBluetoothConnector;
import net.quaritor.mcote.bluetooth.ObdPrefs;

public class SettingsActivity extends Activity {
    // Spinner Drop down elements
    private String[] transportOptions = {"BT", "WiFi" };

    // settings
    private Spinner transportSpinner;
    private EditText emailField;
    private CheckBox wifiOnlyCheck;

    // buttons
    private Button saveButton;
    private Button cancelButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // email
        emailField = (EditText) findViewById(R.id.txtEmail);

        // The filter rejects a whole insertion if any of its characters is one of these. Returning
        // "" drops the inserted text, and returning null keeps it unchanged. So pasting "a/b"
        // inserts nothing, while "a.b" is accepted.
        final char[] filterChars = {'/', '\\', ':', '*', '<', '>', '|'};
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int i=start; i<end; i++) {
                    for (int index=0; index<filterChars.length; index++) {
                        if (source.charAt(i) == filterChars[index]) {
                            return "";
                        }
                    }
                }

                return null;
            }
        };
        // The length filter also stops the field from growing past 99 characters.
        emailField.setFilters(new InputFilter[] { filter, new InputFilter.LengthFilter(99)});

        String emailAddress = ObdPrefs.getEmailAddress();
        emailField.setText(emailAddress);

        // WiFi only
        wifiOnlyCheck = (CheckBox) findViewById(R.id.chkWiFiOnly);
        boolean wifiOnly = ObdPrefs.isWifiOnly();
        wifiOnlyCheck.setChecked(wifiOnly);

        // transport, position 0 for Bluetooth
        transportSpinner = (Spinner) findViewById(R.id.spinnerTransport);
        ArrayAdapter<String> transportAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, transportOptions);
        transportAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        transportSpinner.setAdapter(transportAdapter);
        // Maps the boolean preference onto the spinner order above.
        transportSpinner.setSelection(ObdPrefs.isObdConnectionEnabled() ? 0 : 1);

        // buttons
        cancelButton = (Button) findViewById(R.id.buttonCancel);
        // Leaves without saving; the caller still revalidates, because it ignores the result code.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // return to data collector
                finish();
            }
        });

        saveButton = (Button) findViewById(R.id.buttonSave);
        // Save writes all three preferences and closes; the main activity then reads them back in
        // its validation step.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // transport
                if (transportSpinner != null) {
                    // Any position other than 0 counts as WiFi.
                    boolean obdConnectionEnabled = transportSpinner.getSelectedItemPosition() == 0;
                    if (!obdConnectionEnabled) {
                        ObdBluetoothConnector.cancelConnect();
                    }
                    ObdPrefs.setObdConnectionEnabled(obdConnectionEnabled);
                }

                // email address
                ObdPrefs.setEmailAddress(emailField.getText().toString());

                // WiFi only
                ObdPrefs.setWifiOnly(wifiOnlyCheck.isChecked());

                // return to data collector
                finish();
            }
        });
    }
}
