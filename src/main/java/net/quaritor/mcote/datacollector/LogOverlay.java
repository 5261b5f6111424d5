/*
 * Keeps one on-screen text line per log key. The first value for a key adds a TextView to the main
 * relative layout, stacked below the previously added one; later values for that key replace its
 * text. All state is static, so initialize must run with the activity first. appendLine changes
 * views, so it must be called on the UI thread.
 */
package net.quaritor.mcote.datacollector;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

public class LogOverlay {
    // members
    private static Activity activity;
    private static Context appContext;
    private static HashMap<String, TextView> viewsByKey;
    private static int nextViewId;
    private static boolean idBaseSet;

    public static void initialize(Activity activity) {
        LogOverlay.activity = activity;
        appContext = activity;

        viewsByKey = new HashMap<String, TextView>();
        // Starts at the error banner's id so that the first added view is placed below that
        // banner.
        nextViewId = R.id.txtError;
        idBaseSet = false;
    }

    public static void appendLine(String key, String value) {
        if (!viewsByKey.containsKey(key)) {
            // layout and position
            RelativeLayout rl = (RelativeLayout)activity.findViewById(R.id.RelativeLayout1);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.BELOW, nextViewId);

            // new view
            TextView newText = new TextView(appContext);
            newText.setTextColor(Color.BLACK);
            newText.setTextSize(16);
            newText.setPadding(3, 3, 3, 3);
            newText.setLayoutParams(layoutParams);
            rl.addView(newText);

            // id
            if (!idBaseSet) {
                idBaseSet = true;
                nextViewId = 1000;  // ids of added views start above 1000
            }

            nextViewId += 1;
            newText.setId(nextViewId);

            // cache
            viewsByKey.put(key, newText);
        }
        // Runs for both new and existing keys and shows the pair as "key : value", for example
        // "rpm : 800".
        viewsByKey.get(key).setText(key + " : " + value);
    }
}
