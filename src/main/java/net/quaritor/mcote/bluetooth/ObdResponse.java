/*
 * Holds one command sent to the dongle, its reply text, the time it was stamped and the flags a
 * parser sets from that reply.
 */
package net.quaritor.mcote.bluetooth;

import java.util.Date;

/**
 * The reply of the dongle to one command, with the flags that ObdResponseParser sets from it.
 */
public class ObdResponse {
    public String command;
    public String rawResponse;
    public boolean connected;
    public boolean error;
    public boolean noData;
    public boolean busError;
    public boolean negativeResponse;
    /**
     * Starts true, so a reply counts as valid until the parser clears the flag.
     */
    public boolean valid = true;
    public boolean complete;
    public Date timeStamp;

    /**
     * True when the reply cannot be used.
     */
    public boolean hasError() {
        return !connected || error || noData || busError || !valid;
    }
}
