/*
 * Value callback given to the Bluetooth connector; it posts each key/value pair to the UI thread
 * as a LogUpdate, which writes the pair to the overlay.
 */
package net.quaritor.mcote.datacollector;

import net.quaritor.mcote.bluetooth.ValueCallback;

class LogListener implements ValueCallback {
    final DataCollecterActivity activity;

    LogListener(DataCollecterActivity dataCollecterActivity)
    {
        super();
        activity = dataCollecterActivity;
    }

    @Override
    public void onValue(String key, String value)
    {
        activity.runOnUiThread(new LogUpdate(this, key, value));
    }
}
