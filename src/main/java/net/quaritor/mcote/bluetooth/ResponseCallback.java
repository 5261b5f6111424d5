/*
 * Reports an attempt's outcome as a status code and message; WifiConnector uses status 1 for TCP
 * failures.
 */
package net.quaritor.mcote.bluetooth;

public interface ResponseCallback {

    public void onResult(int status, String message);
}
