/*
 * Tests that records written by the app reach the local TelematicsServer stub as blobs. They also
 * check what happens to those records on success, on failure and under the Wi-Fi-only setting.
 * Each test turns Wi-Fi on or leaves it off, presets settings and launches, then polls with
 * Phone.waitFor because the blobs arrive asynchronously.
 */
package net.quaritor.mcote.datacollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.quaritor.mcote.bluetooth.DeviceInfo;
import net.quaritor.mcote.start.Phone;
import net.quaritor.mcote.stubs.TelematicsServer;

import org.junit.Test;

public class UploadTest extends AppTestBase {

    private TelematicsServer.Blob received(String endpoint, String record) {
        // toArray on the synchronized list copies it under its lock, so the server thread may keep
        // adding blobs while this loop runs.
        for (TelematicsServer.Blob blob : server.blobs.toArray(new TelematicsServer.Blob[0])) {
            // Records are joined with newlines so that one contains() call searches them all. The
            // first matching blob is returned, or null if none matches.
            if (blob.endpoint.equals(endpoint) && String.join("\n", blob.records).contains(record)) return blob;
        }
        return null;
    }

    @Test
    public void recordsReachServerInOneBlobAndLeaveTheDeck() throws Exception {
        phone.wifi(true);
        saved("driver@example.com", true, true);
        phone.launch();
        phone.gpsFix(43.6532, -79.3832);

        assertTrue(Phone.waitFor(15000, () -> received("api/uploadtelematics", "[LOCATION]") != null));
        TelematicsServer.Blob blob = received("api/uploadtelematics", "[LOCATION]");
        assertEquals(DeviceInfo.identityString(), blob.identity);
        assertTrue(Phone.waitFor(5000, () -> received("api/remotelog", "--------- onCreate") != null));
        assertTrue(Phone.waitFor(5000, () -> "OK".equals(phone.text(R.id.webmethodstatus))));
        // After a successful upload the rows are removed from TBL_TELEMATICS.
        assertTrue(Phone.waitFor(5000, () -> blobCount("TBL_TELEMATICS") == 0));
    }

    @Test
    public void failedUploadKeepsBlobAndSendsItAgain() throws Exception {
        server.failWithStatus = 500;
        phone.wifi(true);
        saved("driver@example.com", true, true);
        phone.launch();

        assertTrue(Phone.waitFor(10000, () -> "Error".equals(phone.text(R.id.webmethodstatus))));
        assertTrue(Phone.waitFor(10000, () -> blobCount("TBL_TELEMATICS") == 1));
        server.failWithStatus = 0;
        assertTrue(Phone.waitFor(10000, () -> received("api/uploadtelematics", "[DEVICEINFO]") != null));
        // The resent blob carries the same blob id, 1, in its blobid query.
        assertEquals("1", received("api/uploadtelematics", "[DEVICEINFO]").blobId);
        assertTrue(Phone.waitFor(5000, () -> "OK".equals(phone.text(R.id.webmethodstatus))));
    }

    @Test
    public void wifiOnlyWaitsForWifiAndOtherwiseUsesMobile() throws Exception {
        saved("driver@example.com", true, true);
        phone.launch();
        // The test waits the full 12 s with Wi-Fi never turned on, and in that time no blob may
        // arrive.
        Phone.waitFor(12000, () -> false);
        assertTrue(server.blobs.isEmpty());
        assertEquals("no", phone.text(R.id.webmethodstatus));

        // Saving with the second argument false lifts the Wi-Fi-only rule, so the upload goes out
        // without Wi-Fi.
        phone.settings("driver@example.com", false, null);
        assertTrue(Phone.waitFor(15000, () -> received("api/uploadtelematics", "[DEVICEINFO]") != null));
    }
}
