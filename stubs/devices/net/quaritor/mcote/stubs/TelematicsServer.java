// Stand-in for the telematics server (a server that can't be had here, not part of the app): an
// HTTP server on 127.0.0.1 that takes the gzipped blobs POSTed to api/remotelog and
// api/uploadtelematics, unzips each, splits it into its identity and records, keeps them in
// memory, prints them and answers 200; a body that does not unzip gets 400.
package net.quaritor.mcote.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class TelematicsServer {

    /** One blob as received. */
    public static class Blob {
        public final String endpoint;
        public final String blobId;
        public final String identity;
        public final List<String> records;

        Blob(String endpoint, String blobId, String identity, List<String> records) {
            this.endpoint = endpoint;
            this.blobId = blobId;
            this.identity = identity;
            this.records = records;
        }
    }

    public final List<Blob> blobs = Collections.synchronizedList(new ArrayList<Blob>());
    /** When not 0, every request gets this status, as a failing server would answer. */
    public volatile int failWithStatus = 0;

    private final HttpServer server;
    private final PrintStream out;

    /** Listens on 127.0.0.1 (port 0: any free one) and prints what it receives to out. */
    public TelematicsServer(int port, PrintStream out) throws IOException {
        this.out = out;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    /** The address to give the app's mcote.server.url setting. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String endpoint = exchange.getRequestURI().getPath().substring(1);
        String query = exchange.getRequestURI().getQuery();
        String blobId = query != null && query.startsWith("blobid=") ? query.substring(7) : null;
        int status = failWithStatus;
        String answer = "Server error";
        if (status == 0 && !"POST".equals(exchange.getRequestMethod())) {
            status = 405;
            answer = "POST only";
        }
        if (status == 0) {
            try {
                String text = unzip(exchange.getRequestBody());
                List<String> parts = new ArrayList<String>(Arrays.asList(text.split("<\\|n\\|>", -1)));
                String identity = parts.remove(0).replaceFirst("^\\[HEADER\\]", "");
                blobs.add(new Blob(endpoint, blobId, identity, parts));
                out.println("[server] " + endpoint + " blobid=" + blobId + " identity=" + identity + ": " + parts.size() + " records");
                for (String record : parts) {
                    out.println("[server]   " + record.replace("\r", "\\r"));
                }
                status = 200;
                answer = "{\"received\":" + parts.size() + "}";
            } catch (IOException e) {
                status = 400;
                answer = "Body is not gzip: " + e.getMessage();
            }
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    private static String unzip(InputStream body) throws IOException {
        try (InputStream in = new GZIPInputStream(body)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString(StandardCharsets.UTF_8.name());
        }
    }
}
