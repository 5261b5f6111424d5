/*
 * Sends a byte body as a JSON POST to one URL on whatever thread runs it, then reports the outcome
 * through ResponseCallback.onResult exactly once with a status code and the response text. Every
 * failure, from a malformed URL to a timeout, is logged and collapsed into status 500 with reason
 * "Error".
 */
package net.quaritor.mcote.bluetooth;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpPostTask implements Runnable {
    private String url;
    private byte[] body;
    private ResponseCallback callback;


    public HttpPostTask(ResponseCallback callback, String url, byte[] body) {
        this.callback = callback;
        this.url = url;
        this.body = body;
        // Installs a CrashReportHandler as the process-wide default for uncaught exceptions,
        // replacing any earlier one, each time a task is built.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReportHandler());
    }

    private String readStream(InputStream in) throws IOException {

        StringBuilder sb = new StringBuilder();
        // Lines are appended without separators, so a multi-line body comes back joined into one
        // line.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in), 1000);
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        in.close();
        return sb.toString();
    }

    @Override
    public void run() {
        String contentType = "application/json; charset=utf-8";
        int statusCode = 200;
        String reason = "";
        HttpURLConnection conn = null;

        try {
            URL address = new URL(this.url);

            conn = (HttpURLConnection) address.openConnection();
            conn.setRequestMethod("POST");
            // Connecting may take up to 5 s and each read may wait up to 10 s; hitting either
            // limit throws into the catch below.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Content-Type", contentType);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // write json
            OutputStream os = conn.getOutputStream();
            os.write(body);
            os.close();

            // read response
            statusCode = conn.getResponseCode();

            // An error status (400 and up) is read from the error stream. If that stream is null,
            // readStream throws and the result becomes 500 "Error".
            if(statusCode >= 400)
            {
                reason = readStream(conn.getErrorStream());
            }
            else
            {
                reason = readStream(new BufferedInputStream(conn.getInputStream()));
            }
        } catch (Exception ex) {
            Logger.logError("Exception for url [" + this.url + "]: ", ex);
            reason = "Error";
            statusCode = 500;
        }
        finally
        {
            if (conn != null)
            {
                conn.disconnect();
            }
        }

        // Runs after disconnect, on the same thread, for success and failure alike.
        callback.onResult(statusCode, reason);
    }

}
