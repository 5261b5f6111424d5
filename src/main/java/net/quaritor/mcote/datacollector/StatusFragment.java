/*
 * Fragment holding three status views, one each for the OBD link, web uploads and location, which
 * callbacks colour by status code. The views are static fields set in onCreateView, so both
 * setters work on whichever views were inflated last and need onCreateView to have run first. Both
 * setters use the same code-to-colour mapping. setStatusCode also writes a fixed word, while
 * setStatusMessage writes the caller's text.
 */
package net.quaritor.mcote.datacollector;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class StatusFragment extends Fragment
{
    public static enum StatusSource
    {
        OBD, WEBMETHOD, LOCATION
    }

    /**
     * Public static, so every instance and caller share the same views; they stay null until
     * onCreateView runs.
     */
    public static TextView obdStatus;
    public static TextView webMethodStatus;
    public static TextView locationStatus;

    public StatusFragment()
    {
    }

    public void setStatusCode(StatusSource source, int statusCode)
    {
        TextView target = null;
        switch (source) {
            case OBD:
                target = obdStatus;
                break;
            case WEBMETHOD:
                target = webMethodStatus;
                break;
            case LOCATION:
                target = locationStatus;
                break;
        }

        // 0 and 200 count as success and 2 as a warning; 1 and any other code, such as 404 or -1,
        // is shown as an error.
        switch(statusCode)
        {
            case 0:
            case 200:
                target.setBackgroundColor(Color.GREEN);
                target.setText("OK");
                break;
            case 2:
                target.setBackgroundColor(Color.YELLOW);
                target.setText("Warning");
                break;
            case 1:
            default:
                target.setBackgroundColor(Color.RED);
                target.setText("Error");
                break;
        }
    }

    public void setStatusMessage(StatusSource source, int statusCode, String message)
    {
        TextView target = null;
        switch (source) {
            case OBD:
                target = obdStatus;
                break;
            case WEBMETHOD:
                target = webMethodStatus;
                break;
            case LOCATION:
                target = locationStatus;
                break;
        }
        // The message is shown whatever the code; only the background colour reflects the code.
        target.setText(message);

        switch(statusCode)
        {
            case 0:
            case 200:
                target.setBackgroundColor(Color.GREEN);
                break;
            case 2:
                target.setBackgroundColor(Color.YELLOW);
                break;
            case 1:
            default:
                target.setBackgroundColor(Color.RED);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_status, container, false);

        obdStatus = (TextView) view.findViewById(R.id.obdstatus);
        // Each view starts red with "no" until its first status arrives.
        obdStatus.setText("no");
        obdStatus.setBackgroundColor(Color.RED);

        webMethodStatus = (TextView) view.findViewById(R.id.webmethodstatus);
        webMethodStatus.setText("no");
        webMethodStatus.setBackgroundColor(Color.RED);

        locationStatus = (TextView) view.findViewById(R.id.locationstatus);
        locationStatus.setText("no");
        locationStatus.setBackgroundColor(Color.RED);

        return view;
    }
}
