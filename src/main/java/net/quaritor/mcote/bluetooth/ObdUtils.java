/*
 * Static helpers for OBD text: hex strings to bit strings, boolean arrays or ASCII, padding,
 * substring counting, and timestamps formatted in UTC with millisecond precision through one
 * lazily created formatter shared by formatNow, formatMillis and formatDate.
 */
package net.quaritor.mcote.bluetooth;

import org.apache.commons.lang3.time.FastDateFormat;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

public class ObdUtils {
    public static int countOccurrences(String substr, String target) {
        int total = 0;
        int index = 0;
        // Counts non-overlapping matches because the search resumes after each match: "aa" in
        // "aaaa" gives 2.
        while (index != -1) {
            index = target.indexOf(substr, index);
            if (index != -1) {
                total++;
                index += substr.length();
            }
        }
        return total;
    }

    private static FastDateFormat utcDateFormat = null;

    public static String formatNow() {
        ensureFormatter();

        return utcDateFormat.format(new Date());
    }

    public static String repeatChar(char input, int count) {
        char[] chars = new char[count];
        Arrays.fill(chars, input);
        return new String(chars);
    }

    public static String formatMillis(long millis) {
        ensureFormatter();
        return utcDateFormat.format(new Date(millis));
    }

    public static String hexToBits(String hex) {
        String ret = "";
        try {
            BigInteger i = new BigInteger(hex, 16);

            int minLength = hex.length() * 4;
            String zeroes = repeatChar('0', minLength);
            // Padding with hex.length()*4 zeroes and keeping that many trailing bits restores the
            // leading zeros BigInteger drops: "1A" is 26, "11010", and becomes "00011010".
            String bits = zeroes + i.toString(2);

            return bits.substring(bits.length() - minLength);

        } catch (NumberFormatException ex) {

            Logger.logException(ex);
        }
        // Reached only when hex is not valid base 16; the error is logged and an empty string
        // returned.
        return ret;
    }

    public static String leftPad(String input, char leftPadChar, int totalLength) {
        String leftpaddedstring = repeatChar(leftPadChar, totalLength) + input;

        // Keeps the last totalLength characters, so short input is padded and long input is cut
        // from the left: ("5",'0',2) gives "05", ("123",'0',2) gives "23".
        return leftpaddedstring.substring(leftpaddedstring.length() - totalLength);
    }

    public static String formatDate(Date date) {
        ensureFormatter();
        return utcDateFormat.format(date);
    }

    private static void ensureFormatter() {
        if (utcDateFormat == null) {
            utcDateFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS", TimeZone.getTimeZone("UTC"));

        }
    }

    public static boolean[] hexToBoolArray(String hex) {
        int length = hex.length();

        boolean out[] = new boolean[length * 4];

        for (int i = 0; i < length; i++) {
            int value = Character.getNumericValue(hex.charAt(i));
            for (int b = 0; b < 4; b++) {//convert each hex digit into 4 boolean values

                // Masks 8, 4, 2, 1 in turn so the most significant bit lands first: 'A' (10) gives
                // true, false, true, false.
                int p = 1 << (3 - b);

                int x = value & p;

                out[i * 4 + b] = x != 0;

            }

        }


        return out;
    }

    public static String hexToAscii(String hex) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < hex.length(); i += 2) {
            // Reads two hex digits per character, e.g. "4142" gives "AB"; an odd-length input
            // throws on the last pair.
            String str = hex.substring(i, i + 2);
            sb.append((char) Integer.parseInt(str, 16));
        }
        return sb.toString();
    }
}
