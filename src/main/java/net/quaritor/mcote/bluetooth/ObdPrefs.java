/*
 * Static wrapper over one private SharedPreferences file named "ALL" that stores the OBD
 * connection flag, e-mail address, last Bluetooth pairing name, Wi-Fi-only flag and a uuid. init
 * builds the shared prefs and editor; every setter writes through that single editor and commits
 * synchronously, and every getter reads prefs directly.
 */
package net.quaritor.mcote.bluetooth;

import android.content.Context;
import android.content.SharedPreferences;

public class ObdPrefs {



    private static Context appContext;
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor editor;

    private static String obdConnectionKey = "IsOBDConnectionBT";
    private static String emailKey = "EmailAddress";
    private static String btCountKey = "BTcount";
    private static String lastBtPairKey = "lastBTpairName";
    private static String wifiOnlyKey = "wifiOnly";
    private static String uuidKey = "uuid";



    /**
     * Must run before any getter or setter, because prefs and editor stay null until then.
     */
    public static void init(Context ctx)
    {
        appContext = ctx;
        // Calling init again swaps in a fresh prefs and editor; the keyed data itself stays in the
        // file.
        prefs = appContext.getSharedPreferences("ALL", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public static void setEmailAddress(String s)
    {
        editor.putString( emailKey, s );
        editor.commit();

    }


    public static void setObdConnectionEnabled(boolean s)
    {
        editor.putBoolean( obdConnectionKey, s );
        editor.commit();
    }

    public static boolean isObdConnectionEnabled()
    {
        // Reads true when the key has never been written.
        return prefs.getBoolean( obdConnectionKey, true );
    }



    public static void setLastBtPairName(String btName)
    {
        editor.putString( lastBtPairKey, btName );
        editor.commit();
    }



    public static void setWifiOnly(boolean s)
    {
        editor.putBoolean( wifiOnlyKey, s );
        editor.commit();
    }



    public static boolean isWifiOnly()
    {
        // Also defaults to true when unset, unlike the string getters, which return an empty
        // string.
        return prefs.getBoolean( wifiOnlyKey, true );
    }

    public static String getEmailAddress()
    {
        return prefs.getString( emailKey, "" );
    }

    public static void setUuid(String s)
    {
        editor.putString( uuidKey, s);
        editor.commit();
    }

    public static String getLastBtPairName()
    {
        return prefs.getString( lastBtPairKey, "" );
    }

    public static String getUuid()
    {
        return prefs.getString( uuidKey, "" );
    }

}
