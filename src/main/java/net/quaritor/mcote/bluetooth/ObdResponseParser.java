/*
 * Classifies raw adapter replies and logs PID support bitmaps. parseResponse checks the reply text
 * against known error markers in a fixed order and sets at most one group of flags on the
 * ObdResponse. logPidSupport expands a support reply into one log line per PID.
 */
package net.quaritor.mcote.bluetooth;

public class ObdResponseParser {

    /**
     * The first matching marker wins, so a reply containing both NO DATA and ? is marked only
     * noData.
     */
    static void parseResponse(ObdResponse response) {
        if (response.rawResponse.contains("NO DATA")) {
            Logger.log("  warning BT response to " + response.command + ": " + response.rawResponse);
            response.noData = true;
        } else if (response.rawResponse.contains("UNABLE TO CONNECT")) {
            Logger.log("  error BT response to " + response.command + ": " + response.rawResponse);
            response.error = true;
            response.valid = false;
        } else if (response.rawResponse.contains("CAN ERROR")) {
            Logger.log("  error BT response to " + response.command + ": " + response.rawResponse);
            response.busError = true;
        } else if (response.rawResponse.contains("BUS INIT:") && response.rawResponse.contains("ERROR")) {
            Logger.log("  error BT response to " + response.command + ": " + response.rawResponse);
            response.error = true;
        } else if (response.rawResponse.length() > 0 && response.rawResponse.contains("?")) {
            Logger.log("  error BT response to " + response.command + ": " + response.rawResponse);
            response.valid = false;
        } else if (response.rawResponse.contains("SEARCHING...")) {
            Logger.log("  BT response to " + response.command + ": " + response.rawResponse + " (will trim off SEARCHING...)");
            // Drops the first twelve characters and trims the rest, e.g. SEARCHING...41 0C 1A F8
            // becomes 41 0C 1A F8; the result is not checked again.
            response.rawResponse = response.rawResponse.substring("SEARCHING...".length()).trim();
        } else if (response.rawResponse.startsWith("7F")) {
            response.negativeResponse = true;
            Logger.log("  error BT response to " + response.command + ": " + response.rawResponse + " (negative response)");
        } else {
            Logger.log("  BT response to " + response.command + ": " + response.rawResponse);
        }
    }


    /**
     * Takes the eight characters after the first four, e.g. 4100BE1FA813 gives BE1FA813, and
     * converts them with ObdUtils.hexToBits. Character i of the result reports PID
     * startingPid+1+i, so with startingPid 0 the first character is PID 1.
     */
    static void logPidSupport(ObdResponse response, int startingPid) {
        String hexByteStr = response.rawResponse.substring(4, 12);
        String bitStr = ObdUtils.hexToBits(hexByteStr);
        int pid = startingPid + 1;
        String msg;
        for (int i = 0; i < bitStr.length(); i++) {
            boolean isSupported = bitStr.charAt(i) == '1';
            // In use means PidRegistry finds a definition for 1 and this pid.
            boolean isInUse = PidRegistry.findDefinition(1, pid) != null;
            msg = "";

            if (isSupported)
                msg += "is     supported by this vehicle ";
            else
                msg += "is NOT supported by this vehicle ";

            if (isInUse)
                msg += "<-- used by app";

            // Prints the PID as two uppercase hex digits, e.g. 12 prints as 0C.
            Logger.log("PID " + ObdUtils.leftPad(Integer.toHexString(pid).toUpperCase(), '0', 2) + ": " + msg);
            pid++;
        }
    }


}
