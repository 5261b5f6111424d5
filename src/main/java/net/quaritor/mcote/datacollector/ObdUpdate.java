/*
 * UI-thread task that writes one OBD status message to the status fragment, coloured by its code:
 * 0 or 200 green, 2 yellow, anything else red.
 */
package net.quaritor.mcote.datacollector;

class ObdUpdate
    implements Runnable
{

    final ObdListener listener;
    final int statusCode;
    final String message;

    ObdUpdate(ObdListener obdListener, int statusCode, String message)
    {
        super();
        listener = obdListener;
        this.statusCode = statusCode;
        this.message = message;
    }

    @Override
    public void run()
    {
        DataCollecterActivity.statusFragment.setStatusMessage(StatusFragment.StatusSource.OBD, statusCode, message);
    }
}
