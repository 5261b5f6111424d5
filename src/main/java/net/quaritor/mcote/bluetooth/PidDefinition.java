/*
 * Holds one OBD PID's fixed metadata from PidRegistry together with its latest reading.
 * PidRegistry.parseResponse stores the raw hex bytes for the PID in latestValue, then calls
 * decodeValue, which replaces them with readable text according to the conversion type. valid
 * records whether that decoding succeeded, and PidRegistry.appendValues outputs only valid
 * entries; after a failure latestValue keeps the raw hex.
 */
package net.quaritor.mcote.bluetooth;

import java.util.Date;

/**
 * represents an OBD PID
 */
public class PidDefinition
{
    /**
     * convenience name for the PID
     */
    String name;

    /**
     * obd mode
     */
    int mode;

    /**
     * obd pid
     */
    int pid;

    /**
     * response data offset
     */
    int dataOffset;

    /**
     * expected data length
     */
    int dataLength;

    /**
     * conversion type after reading the value
     */
    PidRegistry.ConversionType conversion;

    /**
     * if the pid has a valid value or not
     */
    public Boolean valid;

    /**
     * most recently read value
     */
    public String latestValue;

    /**
     * timestamp of most recent reading
     */
    Date timeStamp;

    /**
     * Converts the raw value read from the vehicle using this PID conversion type
     */
    public void decodeValue()
    {
        String newValue = "";
        try
        {
            // A null conversion throws here and ends in the catch, leaving valid false.
            switch (conversion)
            {
                // Single-byte conversions parse the whole hex string; e.g. A_minus_40 on "7B"
                // gives 123 - 40 = 83.
                case A:
                    newValue = Integer.toString(Integer.parseInt(latestValue, 16));
                    break;
                case A_minus_125:
                    newValue = Integer.toString(Integer.parseInt(latestValue, 16) - 125);
                    break;
                case A_minus_40:
                    newValue = Integer.toString(Integer.parseInt(latestValue, 16) - 40);
                    break;
                case A_times_100_over_255:
                    newValue = Double.toString(Integer.parseInt(latestValue, 16) * 100.0 / 255.0);
                    break;
                // Two-byte formulas take byte A from the first two hex digits and B from the next
                // two: RPM "1AF8" is (26*256 + 248) / 4 = 1726.0. Fewer than four digits throws
                // and marks the value invalid.
                case A_times_256_plus_B_over_100:
                    newValue = Double.toString((Integer.parseInt(latestValue.substring(0, 2), 16) * 256 + Integer.parseInt(latestValue.substring(2, 4), 16)) / 100.0);
                    break;
                case A_times_256_plus_B_over_4:
                    newValue = Double.toString((Integer.parseInt(latestValue.substring(0, 2), 16) * 256 + Integer.parseInt(latestValue.substring(2, 4), 16)) / 4.0);
                    break;
                case A_times_3:
                    newValue = Integer.toString(Integer.parseInt(latestValue, 16) * 3);
                    break;
                case A_times_256_plus_B_over_32768:
                    newValue = Double.toString((Integer.parseInt(latestValue.substring(0, 2), 16) * 256 + Integer.parseInt(latestValue.substring(2, 4), 16)) / 32768.0);
                    break;
                case MULTILINE_HEX_TO_ASCII:

                    // More than two "4902" headers marks a line-per-frame VIN: each "49020" plus
                    // the following frame digit is removed before conversion, and control
                    // characters 0-31 are stripped afterwards.
                    if(ObdUtils.countOccurrences("4902", latestValue) > 2)
                    {
                        Logger.log("VIN appears to be in ISO9141-2, KWP2000 Fast and KWP2000 5Kbps (ISO15031) protocol. ");
                        newValue = ObdUtils.hexToAscii(latestValue.replaceAll("49020.", ""));
                        newValue = newValue.replaceAll("[\000-\037]", "");
                    }
                    else
                    {
                        Logger.log("VIN appears to be in CAN(ISO-15765) protocol protocol. ");

                        // The CAN branch drops the first two hex digits; the loop then removes
                        // every colon together with the character just before it, scanning from
                        // the last: "0:AB1:CD" becomes "0:ABCD" then "ABCD".
                        String noDataBytes = latestValue.substring(2);

                        //strip out : which indicates a muiltiline response
                        while (true)
                        {
                            int colon = noDataBytes.lastIndexOf(':');
                            if (colon == -1)
                            {
                                break;
                            }
                            else
                            {
                                noDataBytes = noDataBytes.substring(0, colon - 1 ) + noDataBytes.substring(colon + 1);
                            }
                        }

                        newValue = ObdUtils.hexToAscii(noDataBytes);

                    }
                    break;
                case DTC:
                    newValue = PidRegistry.decodeDtc(latestValue);
                    break;
                default:
                    // Unhandled types decode to an empty string yet still count as valid.
                    newValue = "";
                    break;
            }
            // Reached only if the chosen branch threw nothing.
            valid = true;
        }
        catch (Exception ex)
        {
            Logger.logError("problem parsing " + name, ex);
            valid = false;
        }
        if(valid)
        {
            latestValue = newValue;
        }


    }


    @Override
    public String toString()
    {
        String timeStampString = "N/A";
        if (timeStamp != null)
        {
            // Shows N/A until a reading timestamp has been set.
            timeStampString = ObdUtils.formatDate(timeStamp);
        }
        return "PIDdefinition{" +
                "name='" + name + '\'' +
                ", mode=" + mode +
                ", pid=" + pid +
                ", latestValue='" + latestValue + '\'' +
                ", timeStamp=" + timeStampString +
                '}';
    }
}
