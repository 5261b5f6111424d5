/*
 * Prefixes each message with a UTC timestamp and hands it, together with the device identity
 * string, to a DataBufferLocal sink; until a sink is set, or while disabled, messages are dropped.
 */
package net.quaritor.mcote.bluetooth;

import android.text.TextUtils;

import java.util.Date;

public class Logger
{
    public static String TAG = "mytag";
    private static boolean disabled = false;
    private static DataBufferLocal sink = null;

    private static String currentTimestamp()
    {
        return ObdUtils.formatDate(new Date());
    }


    public static void logException(Exception ex)
    {
        // Stack frames are joined with newlines after the exception text.
        write(ex.toString() + "   " + TextUtils.join("\n", ex.getStackTrace()));
    }

    public static void log(String message)
    {
        write(message);
    }

    public static void logError(String message, Exception ex)
    {
        write(message + " - " + ex.toString());
    }


    public static void setSink(DataBufferLocal sink)
    {
        // Only the first non-null sink takes effect; later calls leave it in place.
        if (Logger.sink == null)
        {
            Logger.sink = sink;
        }
    }

    private static void write(String message)
    {
        String logLine = currentTimestamp() + " " + message;
        if (!disabled)
        {
            if (sink != null)
            {
                sink.addRecord(logLine, DeviceInfo.identityString());
            }
        }
    }
}
