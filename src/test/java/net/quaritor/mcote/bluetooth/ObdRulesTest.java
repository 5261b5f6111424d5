/*
 * Checks the OBD parsing rules without a dongle. Replies go through ObdResponseParser into an
 * ObdResponse, and PidRegistry then decodes the requested PIDs' values from it. getDefinition
 * hands back the same object each time, so a definition keeps its last value and validity.
 */
package net.quaritor.mcote.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import net.quaritor.mcote.bluetooth.PidRegistry.PidKind;

import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;

public class ObdRulesTest {

    @BeforeClass
    public static void registry() {
        // Runs once for the class, and every test looks its PIDs up in what it registers.
        PidRegistry.registerDefinitions();
    }

    private static ObdResponse response(String command, String reply) {
        ObdResponse r = new ObdResponse();
        r.command = command;
        // Marked connected because hasError treats a disconnected reply as unusable.
        r.connected = true;
        r.rawResponse = reply;
        ObdResponseParser.parseResponse(r);
        return r;
    }

    @Test
    public void decodeDtcGivesLetterAndDigits() {
        // The top two bits of the first hex digit pick the letter and its low two bits the first
        // digit. 4 is 0100, giving C and 0; D is 1101, giving U and 1.
        assertEquals("P0133", PidRegistry.decodeDtc("0133"));
        assertEquals("C0123", PidRegistry.decodeDtc("4123"));
        assertEquals("B0456", PidRegistry.decodeDtc("8456"));
        assertEquals("U11AF", PidRegistry.decodeDtc("D1AF"));
    }

    @Test
    public void stripSeparatorsDropsSpacesAndFrameNumbers() {
        assertEquals("4902013144", PidRegistry.stripSeparators("0: 49 02 01\r1: 31 44"));
        // A colon with no frame number before it is kept.
        assertEquals(":12", PidRegistry.stripSeparators(": 12"));
    }

    @Test
    public void parseResponseReadsEachPidOfAMultiPidReply() {
        ArrayList<PidDefinition> pids = PidRegistry.getPids(PidKind.RPM, PidKind.Speed, PidKind.EngineCoolantTemp);
        // The frames give 41 0C 1A F8 0D 32 05 7B: the mode echo, then each PID followed by its
        // own number of data bytes.
        PidRegistry.parseResponse(pids, response("01 0C 0D 05", "00A\r0:410C1AF80D32\r1:057B"));
        // 0x1AF8 is 6904, and a quarter of that is 1726.0. 0x32 is 50. 0x7B is 123, less 40 gives
        // 83.
        assertEquals("1726.0", pids.get(0).latestValue);
        assertEquals("50", pids.get(1).latestValue);
        assertEquals("83", pids.get(2).latestValue);

        StringBuilder record = new StringBuilder();
        PidRegistry.appendValues(pids, record);
        // Values are appended in request order, each as its name with the value in brackets.
        assertEquals("RPM:[1726.0]Speed:[50]EngineCoolantTemp:[83]", record.toString());
    }

    @Test
    public void parseResponseStopsAtAnUnknownPidAndSkipsErrors() {
        ArrayList<PidDefinition> pids = PidRegistry.getPids(PidKind.RPM, PidKind.Speed);
        // Parsing stops at 99, so Speed stays invalid even though 0D 32 follows.
        PidRegistry.parseResponse(pids, response("01 0C 0D", "41 0C 1A F8 99 12 0D 32"));
        assertTrue(pids.get(0).valid);
        assertFalse(pids.get(1).valid);

        pids = PidRegistry.getPids(PidKind.RPM);
        // An error reply leaves the PID invalid with no value.
        PidRegistry.parseResponse(pids, response("01 0C", "UNABLE TO CONNECT"));
        assertFalse(pids.get(0).valid);
        assertNull(pids.get(0).latestValue);
    }

    @Test
    public void parseResponseReadsTheMultiLineVin() {
        ArrayList<PidDefinition> pids = PidRegistry.getPids(PidKind.VIN);
        PidRegistry.parseResponse(pids, response("09 02", "014 \r0: 49 02 01 31 48 47 \r1: 43 4D 38 32 36 33 33 \r2: 41 30 30 34 33 35 32 "));
        // The frame numbers and the 49 02 01 header are dropped, and the remaining bytes read as
        // characters.
        assertEquals("1HGCM82633A004352", pids.get(0).latestValue);
    }

    @Test
    public void vinChecks() {
        assertTrue(PidRegistry.hasValidCheckDigit("1HGCM82633A004352"));
        // Changing one character, 3 to 4, makes the check digit fail.
        assertFalse(PidRegistry.hasValidCheckDigit("1HGCM82643A004352"));
        assertFalse(PidRegistry.hasValidCheckDigit("1HGCM826"));
        assertFalse(PidRegistry.hasValidCheckDigit(null));
        assertTrue(PidRegistry.isAlphanumeric("1HGCM82633A004352"));
        assertFalse(PidRegistry.isAlphanumeric("1HGCM-2633A004352"));
        // null counts as alphanumeric but never has a valid check digit.
        assertTrue(PidRegistry.isAlphanumeric(null));
    }

    @Test
    public void parserFlagsUnusableReplies() {
        ObdResponse r = response("0100", "NO DATA");
        assertTrue(r.noData && r.hasError());
        r = response("0100", "?");
        assertTrue(!r.valid && r.hasError());
        r = response("0100", "CAN ERROR");
        assertTrue(r.busError && r.hasError());
        r = response("0100", "UNABLE TO CONNECT");
        assertTrue(r.error && !r.valid);
        r = response("0100", "BUS INIT: ...ERROR");
        assertTrue(r.error && r.hasError());
        r = response("0100", "7F 01 12");
        // negativeResponse is not part of hasError, so a 7F reply is not counted as an error by
        // that check.
        assertTrue(r.negativeResponse);
        r = response("0100", "SEARCHING...\r41 00 BE 1F B8 11");
        // The SEARCHING status line is dropped, leaving only the data line.
        assertEquals("41 00 BE 1F B8 11", r.rawResponse);
        assertFalse(r.hasError());
    }

    private static String decode(PidKind kind, String raw) {
        PidDefinition pid = PidRegistry.getDefinition(kind);
        // The raw hex goes in as the value, and decodeValue replaces it with the converted one.
        pid.latestValue = raw;
        pid.decodeValue();
        return pid.latestValue;
    }

    @Test
    public void decodeValueForEachConversion() {
        // 0x65 is 101, kept as is. 0x91 is 145, less 125 gives 20.
        assertEquals("101", decode(PidKind.IMAP, "65"));
        assertEquals("20", decode(PidKind.ActualEngineTorque, "91"));
        assertEquals("83", decode(PidKind.EngineCoolantTemp, "7B"));
        assertEquals("100.0", decode(PidKind.Fuel, "FF"));
        // 0xFF is 255, a full 100.0 percent. 0x04E2 is 1250, and a hundredth is 12.5. 0x64 is 100,
        // and three times that is 300. 0x8000 is half of 65536, and times 2 gives 1.0.
        assertEquals("12.5", decode(PidKind.MAF, "04E2"));
        assertEquals("1726.0", decode(PidKind.RPM, "1AF8"));
        assertEquals("300", decode(PidKind.FuelPressure, "64"));
        assertEquals("1.0", decode(PidKind.CommandedEquivalenceRatio, "8000"));
        assertEquals("P0133", decode(PidKind.Mode2FreezeFrame, "0133"));
        assertEquals("1HG", decode(PidKind.VIN, "01314847"));
        // Each 49 02 nn frame header is dropped, so both forms give the same text.
        assertEquals("1HG", decode(PidKind.VIN, "490201314902024849020347"));

        // A value that is not hex is left as it was, and the definition is marked invalid.
        assertEquals("ZZ", decode(PidKind.IMAP, "ZZ"));
        assertFalse(PidRegistry.getDefinition(PidKind.IMAP).valid);
    }
}
