/*
 * UI-thread task that shows one upload status code in the web-method status view; for example, 200
 * shows as a green "OK" and 500 as a red "Error".
 */
package net.quaritor.mcote.datacollector;

class WebMethodUpdate
    implements Runnable
{
    final WebMethodListener listener;
    final int statusCode;

    WebMethodUpdate(WebMethodListener webMethodListener, int statusCode)
    {
        super();
        listener = webMethodListener;
        this.statusCode = statusCode;
    }

    @Override
    public void run()
    {
        DataCollecterActivity.statusFragment.setStatusCode(StatusFragment.StatusSource.WEBMETHOD, statusCode);
    }
}
