package net.quaritor.mcote.bluetooth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Manages the definitions of various OBD PIDS and how to decode them
 */
public class PidRegistry
{

    /**
     * simple conversions techniques supported known based on the SAE Standard
     */
    protected enum ConversionType
    {
        A_minus_40, A_times_100_over_255, A_times_256_plus_B_over_4, A, A_times_256_plus_B_over_100, A_times_3, A_minus_125, MULTILINE_HEX_TO_ASCII, A_times_256_plus_B_over_32768, DTC
    }

    /**
     * Types of PIDs supported
     */
    public enum PidKind
    {
        MAF, IMAP, Speed, Fuel, RPM, EngineCoolantTemp, IntakeAIrTemp, CalculatedEngineLoad, FuelPressure, ActualEngineTorque, VIN, CommandedEquivalenceRatio, Mode2FreezeFrame
    }

    /**
     * collection of PID definitions. Managed by the registry
     */
    private static HashMap<PidKind, PidDefinition> definitions;


    /**
     * This method converts the given character into a numeric value, which is used in calculating the check digit of the VIN
     *
     * @param c characters from A-Z and 0-9.
     * @return returns weight of the character. <br>
     *         Weight value should be between 0 and 9
     */
    private static int charWeight(char c)
    {
        // A B C D E F G H J K L M N P R S T U V W X Y Z
        // 1 2 3 4 5 6 7 8 1 2 3 4 5 7 9 2 3 4 5 6 7 8 9
        int value = "0123456789.ABCDEFGH..JKLMN.P.R..STUVWXYZ".indexOf(c) % 10;
        return value;
    }

    /**
     * this method decodes the value into a readable Diagnostics Trouble Code (DTC).
     *
     * @param s 2 bytes containing hexadecimal representation of a DTC code
     * @return returns decoded DTC. This ranges from P0000 to U3FFF
     */
    public static String decodeDtc(String s)
    {

        // Example: "0133" becomes bits 0000000100110011. 00 gives P, the next two bits give 0, and
        // the three nibbles give 1, 3, 3, so the result is P0133. Input shorter than four hex
        // digits makes the substrings below throw, and so does non-hex input, for which hexToBits
        // returns "".
        int typeIndex = -1;
        String ret = "";
        String fullDTCrepresentation = ObdUtils.hexToBits(s);

        //occupies the 2 most sig bits in the bytes A, and represent the type of DTC (P, C, B or U)

        String dtcType = fullDTCrepresentation.substring(0, 2);

        switch (dtcType)
        {

            case "00":
                typeIndex = 0;
                break;
            case "01":
                typeIndex = 1;
                break;
            case "10":
                typeIndex = 2;
                break;
            case "11":
                typeIndex = 3;
                break;
        }

        switch (typeIndex)
        {


            case 0:
                ret += "P";
                break;
            case 1:
                ret += "C";
                break;
            case 2:
                ret += "B";
                break;
            case 3:
                ret += "U";
                break;

        }

        // This digit holds only two bits, so it is always 0–3.
        ret += Integer.parseInt(fullDTCrepresentation.substring(2, 4), 2);
        ret += Integer.toHexString(Integer.parseInt(fullDTCrepresentation.substring(4, 8), 2)).toUpperCase();
        ret += Integer.toHexString(Integer.parseInt(fullDTCrepresentation.substring(8, 12), 2)).toUpperCase();
        ret += Integer.toHexString(Integer.parseInt(fullDTCrepresentation.substring(12, 16), 2)).toUpperCase();

        return ret;

    }

    /**
     * Returns a formatted OBD PID Request from a list of PidDefinitions
     *
     * @param pids all the PIDs to be combined in this request
     * @return a string in modex pidx pidy ... format describing this request
     */
    public static String formatRequest(ArrayList<PidDefinition> pids)
    {
        // Only the first definition's mode is used; the others add just their pid. Example: RPM
        // and Speed give "01 0C 0D". An empty list gives "".
        int currentMode = -1;
        String currentPids = "";
        for (PidDefinition pid : pids)
        {
            if (currentMode == -1)
            {
                currentMode = pid.mode;
                // The mode is written in decimal, which equals its hex form only for modes 0–9.
                currentPids = ObdUtils.leftPad(Integer.toString(currentMode), '0', 2) + currentPids;
            }
            currentPids += " " + ObdUtils.leftPad(Integer.toHexString(pid.pid).toUpperCase(), '0', 2);

        }

        return currentPids;
    }

    /**
     * Creates a new collection of pid definitions
     */
    public static ArrayList<PidDefinition> getPids(PidRegistry.PidKind... pids)
    {

        // These are the shared registry objects, so resetting them clears values seen by every
        // other holder. A kind passed twice appears twice as the same object.
        ArrayList<PidDefinition> pidDefinitions = new ArrayList<>();

        for (PidKind pid : pids)
        {
            PidDefinition definition = getDefinition(pid);
            definition.latestValue = null;
            definition.valid = false;
            pidDefinitions.add(definition);

        }
        return pidDefinitions;
    }

    /**
     * Finds a PID definition by using a unique mode and pid number
     *
     * @param mode obd mode of the definition
     * @param pid  obd pid of the definition
     * @return the matching definition, or null if none is registered
     */
    public static PidDefinition findDefinition(int mode, int pid)
    {
        // Matches on both mode and pid. Each registered pair is unique, so HashMap order does not
        // change the result.
        for (Map.Entry<PidKind, PidDefinition> record : definitions.entrySet())
        {
            PidDefinition candidate = record.getValue();
            if (candidate.pid == pid && candidate.mode == mode)
            {
                return candidate;
            }
        }

        return null;
    }

    /**
     * Method to get the default Definition of the specified OBD PID
     *
     * @param kind kind of PID to retrieve
     * @return the ODB PID definition
     */
    public static PidDefinition getDefinition(PidKind kind)
    {
        // Requires registerDefinitions to have run first; otherwise definitions is null and this
        // throws.
        PidDefinition definition = definitions.get(kind);
        definition.valid = false;
        return definition;
    }

    /**
     * Creates instances of the ODB PID Definitions supported by this registry
     */
    public static void registerDefinitions()
    {
        // Replaces the whole map, so definitions handed out earlier are no longer the ones
        // returned afterwards.
        definitions = new HashMap<>();
        register(PidKind.MAF, 0x01, 0x10, 1, 2, ConversionType.A_times_256_plus_B_over_100);
        register(PidKind.IMAP, 0x01, 0x0B, 1, 1, ConversionType.A);
        register(PidKind.Speed, 0x01, 0x0D, 3, 1, ConversionType.A);
        register(PidKind.Fuel, 0x01, 0x2F, 1, 1, ConversionType.A_times_100_over_255);

        register(PidKind.RPM, 0x01, 0x0C, 2, 2, ConversionType.A_times_256_plus_B_over_4);
        register(PidKind.EngineCoolantTemp, 0x01, 0x05, 2, 1, ConversionType.A_minus_40);

        register(PidKind.IntakeAIrTemp, 0x01, 0x0F, 1, 1, ConversionType.A_minus_40);

        register(PidKind.CalculatedEngineLoad, 0x01, 0x04, 1, 1, ConversionType.A_times_100_over_255);
        register(PidKind.FuelPressure, 0x01, 0x0A, 1, 1, ConversionType.A_times_3);
        register(PidKind.ActualEngineTorque, 0x01, 0x62, 1, 1, ConversionType.A_minus_125);


        register(PidKind.CommandedEquivalenceRatio, 1, 0x44, 1, 2, ConversionType.A_times_256_plus_B_over_32768);

        register(PidKind.Mode2FreezeFrame, 1, 0x02, 1, 2, ConversionType.DTC);


        // The length 99 acts as a cap; parseResponse shortens it to whatever data remains.
        register(PidKind.VIN, 0x09, 0x02, 5, 99, ConversionType.MULTILINE_HEX_TO_ASCII);

    }

    /**
     * Appends the name and latest value of every valid PID definition to the builder
     *
     * @param values        the definitions to be appended
     * @param stringBuilder the builder receiving name:[value] entries
     */
    public static void appendValues(ArrayList<PidDefinition> values, StringBuilder stringBuilder)
    {
        // Entries are appended with no separator, e.g. "RPM:[1726.0]Speed:[50]". Invalid
        // definitions are skipped entirely.
        for (int i = 0; i < values.size(); i++)
        {
            PidDefinition pdef = values.get(i);
            if (pdef.valid)
            {

                stringBuilder.append(pdef.name).append(":").append("[").append(pdef.latestValue).append("]");
            }

        }
    }

    /**
     * Compares the current PID definition collection against a request and loads new values from a response
     *
     * @param values   the values to be updated
     * @param response the response that potentially contains new data
     */
    public static void parseResponse(ArrayList<PidDefinition> values, ObdResponse response)
    {
        // Nothing is parsed when either flag is set, so the definitions keep their previous
        // values.
        if (response.error || response.complete)
        {
            return;
        }

        String responseValue = stripSeparators(response.rawResponse);


        // the decimal string of mode + 40 equals the hex response mode (mode + 0x40) for single-digit modes
        int startIndex = responseValue.indexOf(Integer.toString(Integer.parseInt(response.command.substring(0, 2), 16) + 40));
        String currentData = responseValue.substring(startIndex + 2);

        boolean valid = true;
        int dataIndex = 0;
        String currentPid;
        // More than two characters must remain, so a pid is always followed by at least one data
        // character.
        while (valid && currentData.length() > dataIndex + 2)
        {
            currentPid = currentData.substring(dataIndex, dataIndex + 2);
            int parsedPid = Integer.parseInt(currentPid, 16);
            dataIndex += 2;
            PidDefinition currentDefinition = null;
            for (PidDefinition pdef : values)
            {
                // Matching uses the pid only, not the mode.
                if (parsedPid == pdef.pid)
                {
                    currentDefinition = pdef;
                    break;
                }
            }

            if (currentDefinition != null)
            {
                // Lengths are in bytes, two hex characters each. A short response is clipped to
                // the remaining data instead of throwing.
                int len = currentDefinition.dataLength * 2;
                if (currentData.length() < dataIndex + len)
                {
                    len = currentData.length() - dataIndex;
                }
                currentDefinition.latestValue = currentData.substring(dataIndex, dataIndex + len);
                // Decoding runs before the timestamp is set, so the timestamp is updated even when
                // decoding fails.
                currentDefinition.decodeValue();
                currentDefinition.timeStamp = response.timeStamp;

                dataIndex += len;

                Logger.log("  BT " + currentDefinition.name + ": " + currentDefinition.latestValue);
            }
            else
            {
                // A pid of "00" also stops parsing, but without a warning.
                if (!currentPid.equals("00"))
                {
                    Logger.log("  Warning could not find definition for pid " + currentPid);
                }

                valid = false;

            }
        }

        // This loop only logs; the list itself is left unchanged.
        for (PidDefinition pdef : values)
        {

            if (!pdef.valid)
            {
                Logger.log("the requested PID " + pdef.name + " was not found in the result... removing key and moving on.");
            }

        }

    }

    /**
     * registers a definition of an ODB PID
     */
    private static void register(PidRegistry.PidKind kind, int mode, int pid, int offset, int expectedLength, PidRegistry.ConversionType convert)
    {
        PidDefinition definition = new PidDefinition();
        definition.name = kind.toString();
        definition.mode = mode;
        definition.pid = pid;
        definition.dataOffset = offset;
        definition.dataLength = expectedLength;
        definition.conversion = convert;
        definition.valid = false;
        definitions.put(kind, definition);

    }

    /**
     * strips out the separators from string
     */
    public static String stripSeparators(String s)
    {

        // Example: "0: 49 02 01 1: 31 44" becomes "0:4902011:3144". Each colon and the character
        // before it are then removed, leaving "4902013144". A colon at index 0 ends the loop and
        // stays.
        String result = s.replaceAll("\\s", "");

        int colon = result.indexOf(":");
        while (colon > 0)
        {
            result = result.substring(0, colon - 1) + result.substring(colon + 1);

            colon = result.indexOf(":");
        }

        return result;
    }

    /**
     * Check for the validity of VIN and its Check Digit
     *
     * @param vin VIN to be tested
     * @return a boolean value corresponding to whether or not the vin has a valid Check Digit
     */
    public static boolean hasValidCheckDigit(String vin)
    {
        // The length check keeps charAt(8) in range. Only the first 17 characters enter the sum.
        return vin != null && vin.length() > 8 && computeCheckDigit(vin) == vin.charAt(8);
    }

    /**
     * Method to confirm whether all of the characters are alphanumeric
     *
     * @param vin the VIN to test
     * @return a Boolean value to represent whether VIN is alphanumeric or not
     */
    public static boolean isAlphanumeric(String vin)
    {
        // A null VIN counts as alphanumeric, and an empty string matches too.
        return (vin == null) ? true : Pattern.matches("[a-zA-Z0-9]*", vin);
    }

    /**
     * this method is used to compute the valid Check Digit of VIN
     *
     * @param vin VIN
     * @return Computed Check Digit
     */
    private static char computeCheckDigit(String vin)
    {
        char checkDigit = 0;
        int length = Math.min(17, vin.length());
        int value = 0;
        for (int i = 0; i < length; i++)
        {
            String checkDigitTable = "0123456789X";
            String weightFactorTable = "8765432X098765432";
            // A character missing from charWeight's lookup weighs -1, since -1 % 10 is -1 in Java,
            // so the sum can become negative.
            value += charWeight(vin.charAt(i)) * checkDigitTable.indexOf(weightFactorTable.charAt(i));
        }
        // For a non-negative sum the remainder is 0–10, and 10 maps to 'X'. A negative remainder
        // leaves the check digit as char 0.
        int modResult = value % 11;

        String checkDigitTable = "0123456789X";

        if (modResult >= 0 && modResult < checkDigitTable.length())
        {
            checkDigit = checkDigitTable.charAt(value % 11);
        }
        return checkDigit;
    }


}
