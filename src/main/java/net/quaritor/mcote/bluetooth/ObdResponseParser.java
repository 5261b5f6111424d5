package net.quaritor.mcote.bluetooth;

public class ObdResponseParser {

    static void parseResponse(ObdResponse response) {
        if (response.reply.contains("NO DATA")) {
            Logger.log("  warning BT response to " + response.command + ": " + response.reply);
            response.noData = true;
        } else if (response.reply.contains("UNABLE TO CONNECT")) {
            Logger.log("  error BT response to " + response.command + ": " + response.reply);
            response.error = true;
            response.valid = false;
        } else if (response.reply.contains("CAN ERROR")) {
            Logger.log("  error BT response to " + response.command + ": " + response.reply);
            response.canError = true;
        } else if (response.reply.contains("BUS INIT:") && response.reply.contains("ERROR")) {
            Logger.log("  error BT response to " + response.command + ": " + response.reply);
            response.error = true;
        } else if (response.reply.length() > 0 && response.reply.contains("?")) {
            Logger.log("  error BT response to " + response.command + ": " + response.reply);
            response.valid = false;
        } else if (response.reply.contains("SEARCHING...")) {
            Logger.log("  BT response to " + response.command + ": " + response.reply + " (will trim off SEARCHING...)");
            response.reply = response.reply.substring("SEARCHING...".length()).trim();
        } else if (response.reply.startsWith("7F")) {
            response.negativeResponse = true;
            Logger.log("  error BT response to " + response.command + ": " + response.reply + " (negative response)");
        } else {
            Logger.log("  BT response to " + response.command + ": " + response.reply);
        }
    }


    static void logPidSupport(ObdResponse response, int startingPid) {
        String hexByteStr = response.reply.substring(4, 12);
        String bitStr = ObdUtils.hexToBits(hexByteStr);
        int pid = startingPid + 1;
        String msg;
        for (int i = 0; i < bitStr.length(); i++) {
            boolean isSupported = bitStr.charAt(i) == '1';
            boolean isInUse = PidRegistry.findDefinition(1, pid) != null;
            msg = "";

            if (isSupported)
                msg += "is     supported by this vehicle ";
            else
                msg += "is NOT supported by this vehicle ";

            if (isInUse)
                msg += "<-- used by app";

            Logger.log("PID " + ObdUtils.leftPad(Integer.toHexString(pid).toUpperCase(), '0', 2) + ": " + msg);
            pid++;
        }
    }


}
