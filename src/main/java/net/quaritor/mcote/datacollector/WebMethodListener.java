/*
 * Upload-result callback given to both data buffers; it drops the message and posts only the
 * status code to the UI thread, as a WebMethodUpdate.
 */
package net.quaritor.mcote.datacollector;

import net.quaritor.mcote.bluetooth.ResponseCallback;

class WebMethodListener
    implements ResponseCallback
{

    final DataCollecterActivity activity;

    WebMethodListener(DataCollecterActivity dataCollecterActivity)
    {
        super();
        activity = dataCollecterActivity;
    }

    @Override
    public void onResult(final int statusCode, final String message)
    {
        activity.runOnUiThread(new WebMethodUpdate(this, statusCode));
    }
}
