/*
 * Buffers text records in a local SQLite table and uploads them in the background. addRecord
 * inserts rows; after start, the UploadWorker thread loops. Each pass packs up to 1000 rows that
 * share the oldest row's group link id into one gzipped blob in the on-deck table, then posts the
 * oldest blob to the server. A blob is deleted only after a 200 response, so a failed upload is
 * retried on a later pass. lastUploadedId is shared between the loop and the upload callback, and
 * while it is not -1 no new upload is started.
 */
package net.quaritor.mcote.bluetooth;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Date;

public class DataBufferLocal {

    private String endpoint; // will append this to the baseUrl to form the entire url
    /**
     * Set each time an upload is started, and only read to report how long a pending upload has
     * been waiting.
     */
    private Date   lastUploadTime;
    /**
     * Id of the on-deck blob whose upload is in flight, or -1 when none is pending.
     */
    private int    lastUploadedId;
    /**
     * The constructor overwrites this default; it is the worker's sleep between passes while WiFi
     * is connected.
     */
    private int    connectedDelayMs    = 1000;
    private int    disconnectedDelayMs = 10000;
    private ConnectivityManager connectivity;
    private UploadWorker        uploadThread;
    private SQLiteDatabase      database;
    private String tableName;
    private String onDeckTable;
    private ResponseCallback uploadCallback;
    private boolean wifiOnly;

    public DataBufferLocal(ResponseCallback callback, ConnectivityManager cm, SQLiteDatabase database,
                           String table, String endpoint, int connectedDelay, int disconnectedDelay, boolean wifiOnlyUploads) {
        uploadCallback = callback;
        connectivity = cm;
        this.database = database;
        this.endpoint = endpoint;
        connectedDelayMs = connectedDelay;
        disconnectedDelayMs = disconnectedDelay;
        wifiOnly = wifiOnlyUploads;
        tableName = table;
        // Blobs ready for upload live in a second table named after the first, e.g. table obd
        // gives obd_ON_DECK.
        onDeckTable = tableName + "_ON_DECK";
        lastUploadedId= -1;

        // drop the table to make sure it is not schema mismatched
        try {
            // Probes the datagrouplinkid column. If the query throws, both tables are dropped so
            // the CREATE statements below rebuild them with the expected columns. A table that
            // does not exist also throws, and its DROP is then a no-op.
            this.database.rawQuery("Select datagrouplinkid from " + tableName + " limit 1", null).close();
        } catch (SQLiteException e) {
            this.database.execSQL("DROP TABLE IF EXISTS " + tableName + ";");
            this.database.execSQL("DROP TABLE IF EXISTS " + onDeckTable + ";");
        }

        this.database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName +
                "(_id INTEGER PRIMARY KEY AUTOINCREMENT, datagrouplinkid VARCHAR, datavalue VARCHAR);");
        this.database.execSQL("CREATE TABLE IF NOT EXISTS " + onDeckTable +
                "(_id INTEGER PRIMARY KEY AUTOINCREMENT, payload BLOB);");

        // delete any rows that have NULL as their datagrouplinkid
        int rowsDeleted = this.database.delete(tableName, "datagrouplinkid IS NULL", null);
        if (rowsDeleted > 0) {
            Logger.log("warning, deleted " + rowsDeleted + " null rows from " + tableName);
        }
    }

    /**
     * Returns the table's row count, or 0 when the query fails, so callers treat an unreadable
     * table as empty.
     */
    private int countRows(String table) {
        int rows = 0;
        Cursor cursor = null;
        try{
            cursor= database.rawQuery("Select count(*) from " + table, null);
            cursor.moveToFirst();
            rows = cursor.getInt(0);
        }
        catch (Exception e){
            Logger.logException(e);
        }
        finally {
            if (cursor != null)
                cursor.close();
        }
        return rows;
    }


    /**
     * Removes one uploaded blob from the on-deck table; a deleted count other than one is only
     * logged.
     */
    private void deleteById(int idValue) {
        int rowsDeleted = database.delete(onDeckTable, "_id = " + idValue, null);
        if (rowsDeleted != 1) {
            Logger.log(tableName + " Warning " + rowsDeleted + " rows with id = " + idValue + " deleted");
        }
    }

    /**
     * Posts the lowest-_id blob unless an upload is still pending; with an empty on-deck table it
     * does nothing. lastUploadedId is set before posting so the callback knows which blob to
     * delete. The callback resets it to -1 after either outcome, which lets the next worker pass
     * start a new upload.
     */
    private void uploadOldestBlob() {
        Cursor cursor= null;


        if (lastUploadedId == -1) {
            try{
                // get the oldest blob from the ON_DECK table
                cursor = database.rawQuery(
                        "Select _id, payload from " + onDeckTable +" order by _id asc limit 1",null);
                if (cursor.getCount() == 1) {
                    cursor.moveToFirst();
                    lastUploadedId = cursor.getInt(0);
                    byte[] payload = cursor.getBlob(1);

                    // send the blob over the network
                    class UploadCallback implements ResponseCallback {
                        @Override
                        public void onResult(int responseCode, String message) {
                            if (lastUploadedId == -1) {
                                Logger.log(tableName + " LastUploadedId was -1 so we must have given up on the upload (timeout)");
                            } else {
                                if (responseCode == 200) {
                                    // Only success removes the blob; any other code leaves it as
                                    // the oldest row, so the next pass sends it again.
                                    deleteById(lastUploadedId);
                                } else {
                                    Logger.log(tableName + " Warning upload failed - will retry (blobid=" + lastUploadedId + ")");
                                }
                                lastUploadedId = -1;
                                if (uploadCallback != null)
                                    uploadCallback.onResult(responseCode, message);
                            }
                        }
                    }
                    // The blob's row id rides along as a query parameter, e.g. blobid=42 for
                    // on-deck row 42.
                    new HttpPostTask(new UploadCallback(), ServerConfig.baseUrl + endpoint + "?blobid=" + lastUploadedId, payload).run();
                    // Stamped after run returns; the else branch below uses it to report the wait
                    // time.
                    lastUploadTime = new Date();
                }
            }
            catch (Exception e){
                Logger.logException(e);
            }
            finally {
                if (cursor != null)
                    cursor.close();
            }
        } else {
            long msSinceLastUploadTime = new Date().getTime()-lastUploadTime.getTime();
            Logger.log(tableName + " Warning Still waiting for response from previous upload. (waiting for " + msSinceLastUploadTime + "ms). blobid=" + lastUploadedId);
        }

    }


    /**
     * Logs both tables' sizes, then starts the worker; each call starts another thread.
     */
    public void start() {
        int rows = countRows(tableName);
        int deckRows = countRows(onDeckTable);
        Logger.log(tableName + " rows: " + rows + "   " + onDeckTable + " rows: " + deckRows);
        uploadThread = new UploadWorker();
        uploadThread.start();
    }

    /**
     * Only inserts the row; the worker groups and packs it on a later pass.
     */
    public void addRecord(String record, String groupLinkId) {

        // insert the row
        ContentValues insertValues = new ContentValues();
        insertValues.put("datagrouplinkid", groupLinkId);
        insertValues.put("datavalue", record);

        database.insert(tableName, null, insertValues);

    }

    /**
     * The worker reads this on each pass while WiFi is down, so a change applies from the next
     * pass.
     */
    public void setWifiOnly(boolean wifiOnly) {
        this.wifiOnly = wifiOnly;
    }

    class UploadWorker extends Thread {
        private boolean running;

        /**
         * Packs a batch only when the main table holds at least 1000 rows or nothing waits on
         * deck. For example, with 200 rows and 3 blobs on deck it does nothing, so blobs do not
         * pile up while uploads lag. With 1500 rows of one group it packs that group's oldest 1000
         * and leaves 500.
         */
        private void moveBatchToDeck() {
            Cursor cursor = null;
            int rows = countRows(tableName);
            int onDeckRows = countRows(onDeckTable);

            if (rows >= 1000 || onDeckRows <= 0) {
                try{
                    cursor = database.rawQuery("Select datagrouplinkid from " + tableName + " order by _id asc limit 1", null);

                    if (cursor.getCount() == 1) {
                        cursor.moveToFirst();
                        String groupLinkId = cursor.getString(0);
                        cursor.close();
                        // Rows of a single group only, so each blob carries one header id.
                        cursor = database.rawQuery("Select _id, datavalue from " + tableName + " where datagrouplinkid =? order by _id asc limit 1000", new String[]{groupLinkId});

                        int rowsToGzip = cursor.getCount();
                        if (rowsToGzip > 0) {
                            StringBuilder builder = new StringBuilder();
                            // Payload text is [HEADER] plus the group id, then each datavalue,
                            // with <|n|> between all parts, e.g. [HEADER]g1<|n|>v1<|n|>v2.
                            builder.append("[HEADER]");
                            builder.append(groupLinkId);
                            builder.append("<|n|>");
                            while (cursor.moveToNext()) {
                                builder.append(cursor.getString(1));
                                if (!cursor.isLast()) {
                                    builder.append("<|n|>");
                                }
                            }
                            // The last row has the batch's highest _id. It bounds the delete
                            // below, so rows of the group added after the query stay in the table.
                            cursor.moveToLast();
                            int lastId = cursor.getInt(0);

                            try {
                                byte[] gzipped = GzipUtils.compress(builder.toString());
                                ContentValues insertValues = new ContentValues();
                                insertValues.put("payload", gzipped);
                                // The blob is stored before its source rows are removed, so an
                                // exception in between leaves the rows to be packed again rather
                                // than lost.
                                database.insert(onDeckTable, null, insertValues);

                                int rowsDeleted = database.delete(tableName, "datagrouplinkid =? and _id <=? ", new String[]{groupLinkId, Integer.toString(lastId)});
                                if (rowsToGzip != rowsDeleted) {
                                    Logger.log(tableName + "warning copied " + rowsToGzip + " rows from main table but deleted " + rowsDeleted + ". Rows with id <= " + lastId);
                                }
                            } catch (Exception e) {
                                Logger.logException(e);
                            }
                        }
                    }
                }catch (Exception e){
                    Logger.logException(e);
                }
                finally {
                    if (cursor != null)
                        cursor.close();

                }
            }
        }

        @Override
        public void run() {
            running = true;
            int delay = disconnectedDelayMs;
            boolean wifiOn = false;

            // Each pass packs at most one batch and starts at most one upload, then sleeps.
            while (running) {
                moveBatchToDeck();
                // Only the WiFi network's state is checked; any other connection counts as
                // disconnected and uses disconnectedDelayMs.
                if (connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED){
                    // wifiOn only keeps the on/off message to one log line per change.
                    if (!wifiOn) {
                        Logger.log(tableName + " DataBufferLocal: Wifi is ON");
                        wifiOn = true;
                    }
                    uploadOldestBlob();
                    delay = connectedDelayMs;
                } else {
                    if (wifiOn) {
                        Logger.log(tableName + " DataBufferLocal: Wifi is OFF");
                        wifiOn = false;
                    }
                    // With wifiOnly set, nothing is uploaded off WiFi, though batches are still
                    // packed above.
                    if (wifiOnly) {
                        Logger.log(tableName + " only WiFi communication is allowed. Waiting for WiFi connection...");
                    } else {
                        uploadOldestBlob();
                    }
                    delay = disconnectedDelayMs;
                }
                try {
                    // An interrupt only cuts the sleep short; the loop carries on.
                    Thread.sleep(delay);
                } catch (Exception e) {
                    // interrupted
                }
            }

            Logger.log(tableName + " DataBufferLocalWorkerThread thread has stopped.");
        }
    }
}
