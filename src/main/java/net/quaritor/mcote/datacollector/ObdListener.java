/*
 * Status callback for the Bluetooth OBD connector; it forwards each status code and message to the
 * UI thread as an ObdUpdate for the OBD status view.
 */
package net.quaritor.mcote.datacollector;

import net.quaritor.mcote.bluetooth.ResponseCallback;

class ObdListener implements ResponseCallback {
    final DataCollecterActivity activity;

    ObdListener(DataCollecterActivity dataCollecterActivity)
    {
        super();
        activity = dataCollecterActivity;
    }

    @Override
    public void onResult(final int statusCode, final String message)
    {
        activity.runOnUiThread(new ObdUpdate(this, statusCode, message));
    }
}
