/*
 * Keeps a process-wide map of device and app details, keyed by DeviceInfoKey, which toHeaderString
 * renders as one [DEVICEINFO] line. setHeader stores each value; when the value differs from the
 * stored one, it raises a changed flag and restamps DATATIME. Callers poll isHeaderChanged and
 * reset the flag with clearHeaderChanged. collectBuildInfo fills the values read from the OS
 * build, plus a UUID kept in preferences.
 */
package net.quaritor.mcote.bluetooth;

import android.os.Build;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class DeviceInfo {

    public enum DeviceInfoKey {
        MODEL,
        DBID,
        OSV,
        OSAPIV,
        APPVNAME,
        APPVCODE,
        APPDEBUG,
        EMAIL,
        VIN,
        PRODUCT,
        OBDNAME,
        OBDMAC,
        DATATIME,
        APPBUILDTIME,

        BOARD,
        BOOTLOADER,
        DISPLAY,
        BRAND,
        HARDWARE,
        HOST,
        ID,
        SERIAL,
        UUID
    }

    /**
     * Static and shared by all callers; iteration follows HashMap order, so key order in the
     * header line is not fixed.
     */
    private static HashMap<DeviceInfoKey, String> headerValues = new HashMap<DeviceInfoKey, String>();
    /**
     * Stays true through any number of changes until clearHeaderChanged.
     */
    private static boolean headerChanged = false;

    public static void setHeader(DeviceInfoKey key, String newValue) {
        // put returns the previous value, or null for a new key, so one call both stores and
        // supplies the comparison.
        String oldValue = headerValues.put(key, newValue);
        if (valuesDiffer(newValue, oldValue)) {
                headerChanged = true;
                // Written directly rather than through setHeader, so the restamp causes no
                // recursion; every real change refreshes it.
                headerValues.put(DeviceInfoKey.DATATIME, ObdUtils.formatNow());
                // Only identity keys are logged, which keeps routine build values quiet.
                if (key == DeviceInfoKey.UUID || key == DeviceInfoKey.EMAIL || key == DeviceInfoKey.VIN) {
                    Logger.log("DeviceInfo Header has changed to " + identityString());
                }
        }
    }

    public static boolean isHeaderChanged() {
        return headerChanged;

    }

    /**
     * Two nulls match, a null against a value differs, and otherwise equals decides.
     */
    private static boolean valuesDiffer(String newValue, String oldValue) {
        boolean ret = true;
        if (oldValue == null && newValue == null)
            ret = false;
        else if (oldValue != null && newValue != null && newValue.equals(oldValue)) //string values match
            ret = false;
        return ret;
    }

    public static void clearHeaderChanged() {
        headerChanged = false;
    }

    public static String toHeaderString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[DEVICEINFO]");
        // Produces e.g. [DEVICEINFO] MODEL:[X] VIN:[null]; a null value prints as null.
        Iterator<Map.Entry<DeviceInfoKey, String>> it = headerValues.entrySet().iterator();
        while (it.hasNext()){
            Map.Entry<DeviceInfoKey, String> kv = it.next();
            builder.append(" ");
            builder.append(kv.getKey());
            builder.append(":[");
            builder.append(kv.getValue());
            builder.append("]");

        }
        return builder.toString();
    }

    /**
     * Missing keys show as null, e.g. VIN:[null]EMAIL:[a]UUID:[u], with no separator between
     * fields.
     */
    public static String identityString() {
        return "VIN:[" + headerValues.get(DeviceInfoKey.VIN) + "]" +
               "EMAIL:[" + headerValues.get(DeviceInfoKey.EMAIL) + "]" +
               "UUID:[" + headerValues.get(DeviceInfoKey.UUID) + "]";
    }

    public static String versionString() {
        return "v" + headerValues.get(DeviceInfoKey.APPVNAME) + " built " + headerValues.get(DeviceInfoKey.APPBUILDTIME);
    }

    public static String getVin() {
        return headerValues.get(DeviceInfoKey.VIN);
    }



    public static void collectBuildInfo() {
        setHeader(DeviceInfoKey.MODEL, Build.MODEL);
        setHeader(DeviceInfoKey.OSV, Build.VERSION.RELEASE);
        setHeader(DeviceInfoKey.PRODUCT, Build.PRODUCT);
        setHeader(DeviceInfoKey.BOARD, Build.BOARD);
        setHeader(DeviceInfoKey.BOOTLOADER, Build.BOOTLOADER);
        setHeader(DeviceInfoKey.DISPLAY, Build.DISPLAY);
        setHeader(DeviceInfoKey.BRAND, Build.BRAND);
        setHeader(DeviceInfoKey.HARDWARE, Build.HARDWARE);
        setHeader(DeviceInfoKey.HOST, Build.HOST);
        setHeader(DeviceInfoKey.ID, Build.ID);
        setHeader(DeviceInfoKey.SERIAL, Build.SERIAL);
        setHeader(DeviceInfoKey.OSAPIV, Integer.toString(Build.VERSION.SDK_INT));
        setHeader(DeviceInfoKey.APPDEBUG, Boolean.toString(false));

        String uuid = loadOrCreateUuid();
        setHeader(DeviceInfoKey.UUID, uuid);
    }

    /**
     * Reuses the stored UUID so the id stays the same across runs. An empty stored value means
     * none exists yet, and a fresh random one is saved.
     */
    private static String loadOrCreateUuid() {
        // create new or load existing UUID
        String uuid = ObdPrefs.getUuid();
        if (uuid.equals("")) {
            uuid = UUID.randomUUID().toString();
            ObdPrefs.setUuid(uuid);
            Logger.log("UUID/GUID did not yet exist, generating a new one: " + uuid);
        }

        return uuid;
    }
}
