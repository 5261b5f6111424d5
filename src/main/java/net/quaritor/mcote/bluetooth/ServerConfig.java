package net.quaritor.mcote.bluetooth;

public class ServerConfig {

    public static String baseUrl = "http://203.0.113.10:5490/";

    public static void init() {
    }
}
