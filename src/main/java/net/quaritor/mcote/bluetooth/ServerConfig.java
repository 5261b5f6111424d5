/*
 * Holds the base URL that uploads are built on. DataBufferLocal appends its endpoint directly, so
 * a value from init needs the same trailing slash as the default.
 */
package net.quaritor.mcote.bluetooth;

public class ServerConfig {

    public static String baseUrl = "http://203.0.113.10:5490/";

    /**
     * The system property mcote.server.url points the uploads at another server.
     */
    public static void init() {
        baseUrl = System.getProperty("mcote.server.url", baseUrl);
    }
}
