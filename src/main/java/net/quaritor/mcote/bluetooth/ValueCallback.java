/*
 * Callback that receives a named value as a pair of strings.
 */
package net.quaritor.mcote.bluetooth;

public interface ValueCallback {

    public void onValue(String name, String value);
}
