/*
 * Robolectric tests of the main and settings screens, driven through the phone helper and the
 * database checks of AppTestBase. Each test launches the app, after saved(...) where settings must
 * already exist. It then checks the status views, the ObdPrefs values and the records in
 * TBL_TELEMATICS and TBL_REMOTELOGS. Without an email address the app shows a prompt and starts
 * nothing; saving an address starts the services once and writes device records that survive a
 * restart.
 */
package net.quaritor.mcote.datacollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;

import net.quaritor.mcote.bluetooth.DataBufferLocal;
import net.quaritor.mcote.bluetooth.ObdPrefs;
import net.quaritor.mcote.start.Phone;

import org.junit.Test;

public class MainScreenTest extends AppTestBase {

    @Test
    public void withoutEmailTheBannerAsksForItAndNothingStarts() {
        phone.launch();

        assertEquals("please enter email address", phone.text(R.id.txtError));
        // All three status fields read "no" on a red background while no email is set.
        for (int id : new int[]{R.id.obdstatus, R.id.webmethodstatus, R.id.locationstatus}) {
            assertEquals("no", phone.text(id));
            assertEquals(Color.RED, ((ColorDrawable) phone.main.findViewById(id).getBackground()).getColor());
        }
        assertEquals("", phone.text(R.id.txtDateVersion));
        // No DB_CC database file exists before an email is given.
        assertFalse(phone.context.getDatabasePath("DB_CC").exists());
    }

    @Test
    public void emailFieldDropsForbiddenInsertionsAndCapsLength() {
        phone.launch();
        SettingsActivity settings = phone.settings(null, null, null);
        EditText email = settings.findViewById(R.id.txtEmail);

        email.setText("driver@example.com");
        // Each insertion goes in at index 6, inside "driver". A multi-character insertion such as
        // "a*b" is dropped whole, not only its "*".
        for (String forbidden : new String[]{"/", "\\", ":", "*", "<", ">", "|", "a*b"}) {
            email.getText().insert(6, forbidden);
            assertEquals("driver@example.com", email.getText().toString());
        }
        // This builds 120 NUL chars and turns them into 120 'x' chars; the field keeps the first
        // 99.
        email.setText(new String(new char[120]).replace('\0', 'x'));
        assertEquals(99, email.length());
    }

    @Test
    public void saveStoresSettingsAndStartsServicesOnce() throws Exception {
        phone.launch();
        phone.settings("driver@example.com", false, null);

        assertEquals("driver@example.com", ObdPrefs.getEmailAddress());
        assertFalse(ObdPrefs.isWifiOnly());
        assertEquals("", phone.text(R.id.txtError));
        assertEquals("v0.45 built 2017-01-18 18:49:54.827", phone.text(R.id.txtDateVersion));
        assertTrue(anyRecord("TBL_TELEMATICS", "[DEVICEINFO]"));
        String uuid = ObdPrefs.getUuid();
        assertNotEquals("", uuid);
        assertTrue(anyRecord("TBL_TELEMATICS", "UUID:[" + uuid + "]"));

        // Saving a second time keeps the same telematicsUploader instance, so the services are not
        // started again.
        DataBufferLocal started = DataCollecterActivity.telematicsUploader;
        phone.settings("other@example.com", false, null);
        assertSame(started, DataCollecterActivity.telematicsUploader);

        endProcess();
        freshProcess();
        phone.launch();
        assertEquals(uuid, ObdPrefs.getUuid());
        assertTrue(anyRecord("TBL_TELEMATICS", "UUID:[" + uuid + "]"));
    }

    @Test
    public void cancelStoresNothing() {
        phone.launch();
        SettingsActivity settings = phone.settings(null, null, null);
        ((EditText) settings.findViewById(R.id.txtEmail)).setText("driver@example.com");

        // The email was typed but not saved, so the defaults remain: an empty email and Wi-Fi
        // only.
        assertEquals("", ObdPrefs.getEmailAddress());
        assertTrue(ObdPrefs.isWifiOnly());
        assertEquals("please enter email address", phone.text(R.id.txtError));
    }

    @Test
    public void uncaughtExceptionLandsInRemoteLog() throws Exception {
        saved("driver@example.com", true, true);
        phone.launch();

        Thread thread = new Thread(() -> {
            throw new IllegalStateException("crash in worker");
        });
        thread.start();
        thread.join();

        // The exception is thrown on a thread other than the main one, yet its class and message
        // must reach TBL_REMOTELOGS within 5 s.
        assertTrue(Phone.waitFor(5000, () -> anyRecord("TBL_REMOTELOGS", "IllegalStateException: crash in worker")));
    }

    @Test
    public void backMovesTheAppToTheBackground() {
        phone.launch();
        phone.main.onBackPressed();

        // Back sends the task to the background and does not finish the activity.
        assertTrue(shadowOf(phone.main).isTaskMovedToBack());
        assertFalse(phone.main.isFinishing());
    }
}
