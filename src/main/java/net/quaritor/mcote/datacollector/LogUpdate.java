/*
 * UI-thread task carrying one key/value pair from LogListener; for every key, including
 * "beaconmac", run passes the pair to LogOverlay.appendLine.
 */
package net.quaritor.mcote.datacollector;

class LogUpdate implements Runnable {
    final String key;
    final String value;
    final LogListener listener;

    LogUpdate(LogListener listener, String key, String value)
    {
        super();
        this.listener = listener;
        this.key = key;
        this.value = value;
    }

    @Override
    public void run()
    {
        if (key.equals("beaconmac") )
        {
            LogOverlay.appendLine(key, value);
        } else
        {
            LogOverlay.appendLine(key,value);
        }
    }
}
