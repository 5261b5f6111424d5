/*
 * Gives every app test a fresh process. Before each test it resets the statics the app keeps for
 * its whole run, starts a silent upload server and a dongle on a free port, and points the app at
 * both through system properties. After each test it stops the Bluetooth connect thread and both
 * upload workers, then clears their statics. It reads the app's buffered records from its SQLite
 * database and from what the server received, using reflection on private fields.
 */
package net.quaritor.mcote.datacollector;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import net.quaritor.mcote.bluetooth.DataBufferLocal;
import net.quaritor.mcote.bluetooth.Logger;
import net.quaritor.mcote.bluetooth.ObdBluetoothConnector;
import net.quaritor.mcote.bluetooth.ObdPrefs;
import net.quaritor.mcote.start.Phone;
import net.quaritor.mcote.stubs.Elm327Dongle;
import net.quaritor.mcote.stubs.TelematicsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Each test is a fresh start of the app's process: Robolectric keeps statics from one test to the
 * next, so the ones that live for the process are reset here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Phone phone;
    protected Elm327Dongle dongle = new Elm327Dongle();
    protected TelematicsServer server;

    @Before
    public void freshProcess() throws Exception {
        set(DataCollecterActivity.class, null, "initialized", false);
        set(Logger.class, null, "sink", null);
        server = new TelematicsServer(0, new PrintStream(OutputStream.nullOutputStream()));
        System.setProperty("mcote.server.url", server.baseUrl());
        System.setProperty("mcote.obd.host", "127.0.0.1");
        System.setProperty("mcote.obd.port", Integer.toString(dongle.listen(0)));
        // Made last, so its clock mark starts after the setup above.
        phone = new Phone();
    }

    @After
    public void endProcess() throws Exception {
        // Cancelled before the join, so a thread that is still retrying can finish within the
        // wait.
        ObdBluetoothConnector.cancelConnect();
        Thread connectThread = (Thread) get(ObdBluetoothConnector.class, null, "connectThread");
        if (connectThread != null) {
            connectThread.join(15000);
            set(ObdBluetoothConnector.class, null, "connectThread", null);
        }
        // remoteLogUploader is private and is read by reflection. Either uploader is null when the
        // test never created it.
        for (DataBufferLocal buffer : Arrays.asList(DataCollecterActivity.telematicsUploader, (DataBufferLocal) get(DataCollecterActivity.class, null, "remoteLogUploader"))) {
            Thread worker = buffer == null ? null : (Thread) get(DataBufferLocal.class, buffer, "uploadThread");
            if (worker != null) {
                set(worker.getClass(), worker, "running", false);
                // The running flag is cleared and the worker also interrupted, so one that is
                // sleeping or waiting is woken before the join.
                worker.interrupt();
                worker.join(15000);
            }
        }
        // Cleared so nothing from this test is left for the next one.
        DataCollecterActivity.telematicsUploader = null;
        set(DataCollecterActivity.class, null, "remoteLogUploader", null);
        server.stop();
    }

    /** Saves the settings as an earlier run of the app would have. */
    protected void saved(String email, boolean wifiOnly, boolean bluetooth) {
        // Stored before the app launches, so the app reads them as settings saved earlier.
        ObdPrefs.init(phone.context);
        ObdPrefs.setEmailAddress(email);
        ObdPrefs.setWifiOnly(wifiOnly);
        ObdPrefs.setObdConnectionEnabled(bluetooth);
    }

    /** The app's database, which both buffers share. */
    private static SQLiteDatabase database() throws Exception {
        // Read through telematicsUploader, so this throws NullPointerException before that
        // uploader exists.
        return (SQLiteDatabase) get(DataBufferLocal.class, DataCollecterActivity.telematicsUploader, "database");
    }

    /** The records of a buffer, queued or gathered into blobs waiting for upload, read in the order they move. */
    protected static List<String> records(String table) throws Exception {
        SQLiteDatabase db = database();
        List<String> records = new ArrayList<String>();
        // Queued rows come first in insertion order, followed by the records inside each gathered
        // blob.
        try (Cursor cursor = db.rawQuery("Select datavalue from " + table + " order by _id", null)) {
            while (cursor.moveToNext()) {
                records.add(cursor.getString(0));
            }
        }
        try (Cursor cursor = db.rawQuery("Select payload from " + table + "_ON_DECK order by _id", null)) {
            while (cursor.moveToNext()) {
                // Each blob is gzip text with records joined by the literal <|n|>. The pipes are
                // escaped because split takes a regex.
                records.addAll(Arrays.asList(gunzip(cursor.getBlob(0)).split("<\\|n\\|>")));
            }
        }
        return records;
    }

    /** True when a record holding part is queued in the buffer or has reached the server. */
    protected boolean anyRecord(String table, String part) {
        // Any table other than TBL_TELEMATICS is matched against the remote log endpoint.
        String endpoint = table.equals("TBL_TELEMATICS") ? "api/uploadtelematics" : "api/remotelog";
        try {
            List<String> all = records(table);
            // Copied to an array first, so the loop works on a fixed snapshot of what the server
            // has received.
            for (TelematicsServer.Blob blob : server.blobs.toArray(new TelematicsServer.Blob[0])) {
                if (blob.endpoint.equals(endpoint)) all.addAll(blob.records);
            }
            for (String record : all) {
                if (record.contains(part)) return true;
            }
            return false;
        } catch (Exception e) {
            // Rethrown unchecked so the method can run inside a BooleanSupplier given to
            // Phone.waitFor.
            throw new AssertionError(e);
        }
    }

    protected static int blobCount(String table) {
        try {
            try (Cursor cursor = database().rawQuery("Select count(*) from " + table + "_ON_DECK", null)) {
                cursor.moveToFirst();
                return cursor.getInt(0);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String gunzip(byte[] bytes) throws IOException {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static Object get(Class<?> type, Object target, String name) throws Exception {
        // getDeclaredField looks only at the given class and not its superclasses, so the
        // declaring class must be passed.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // A null target reads a static field.
        return field.get(target);
    }

    static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
