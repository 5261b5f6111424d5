/*
 * Status callback for the WiFi OBD connector. It ignores both the code and the message and posts
 * an EmptyStatusUpdate to the activity's UI thread.
 */
package net.quaritor.mcote.datacollector;

import net.quaritor.mcote.bluetooth.ResponseCallback;

class EmptyStatusListener implements ResponseCallback {
    final DataCollecterActivity activity;

    EmptyStatusListener(DataCollecterActivity dataCollecterActivity)
    {
        super();
        activity = dataCollecterActivity;
    }

    @Override
    public void onResult(final int statusCode, final String message)
    {
        activity.runOnUiThread(new EmptyStatusUpdate(this));
    }
}
