/*
 * Holds one trouble-code reading: the query time, MIL state and DTC count, ignition flag,
 * protocol, paired available and incomplete flags for each test, freeze frames as lists of
 * PidDefinition, and stored DTC strings. toJson, inherited from JsonModel, serializes these public
 * fields; toString writes them as a readable log line.
 */
package net.quaritor.mcote.bluetooth;

import java.util.ArrayList;

public class DtcInfo extends JsonModel {
    public String queryTimeStamp;
    public boolean isMILon;
    /**
     * Kept as set; nothing here ties it to storedDTCs.size().
     */
    public int numDTCs;
    public boolean isIgnitionSpark;
    /**
     * Left out of toString, though toJson includes it.
     */
    public String protocol;

    /**
     * Each test has an Available and an Incomplete flag. Both default to false, so an unfilled
     * object reads as no tests available.
     */
    public boolean testAvailableMisfire;
    public boolean testIncompleteMisfire;
    public boolean testAvailableFuelSystem;
    public boolean testIncompleteFuelSystem;
    public boolean testAvailableComponents;
    public boolean testIncompleteComponents;
    public boolean testAvailableCatalyst;
    public boolean testIncompleteCatalyst;
    public boolean testAvailableHeatedCatalyst;
    public boolean testIncompleteHeatedCatalyst;
    public boolean testAvailableEvaporativeSystem;
    public boolean testIncompleteEvaporativeSystem;
    public boolean testAvailableSecondaryAirSystem;
    public boolean testIncompleteSecondaryAirSystem;
    public boolean testAvailableACRefrigerant;
    public boolean testIncompleteACRefrigerant;
    public boolean testAvailableOxygenSensor;
    public boolean testIncompleteOxygenSensor;
    public boolean testAvailableOxygenSensorHeater;
    public boolean testIncompleteOxygenSensorHeater;
    public boolean testAvailableEGRSystem;
    public boolean testIncompleteEGRSystem;

    /**
     * One inner list per freeze frame. Both lists start empty, so the describe methods never see
     * null unless the public fields are reassigned.
     */
    public ArrayList<ArrayList<PidDefinition>> freezeFrames = new ArrayList<ArrayList<PidDefinition>>();
    public ArrayList<String> storedDTCs = new ArrayList<String>();


    /**
     * Gives e.g. "2 Freeze Frames. FF#0 (3 pids): [...]FF#1 (1 pids): [...]". Each frame's text
     * comes from ArrayList.toString, and therefore from PidDefinition's own toString, with no
     * separator between frames.
     */
    private String describeFreezeFrames() {
        StringBuilder sb = new StringBuilder();
        int numFreezeFrames = freezeFrames.size();
        sb.append(numFreezeFrames + " Freeze Frames. ");
        for (int i = 0; i < numFreezeFrames; i++) {
            sb.append("FF#" + i + " (" + freezeFrames.get(i).size() + " pids): ");
            sb.append(freezeFrames.get(i));
        }
        return sb.toString();
    }

    /**
     * Gives e.g. "2 Stored DTCs. DTC#0: P0300 DTC#1: P0171 " with a trailing space; an empty list
     * gives "0 Stored DTCs. ".
     */
    private String describeStoredDtcs(){
        StringBuilder sb = new StringBuilder();
        int numStoredDtcs = storedDTCs.size();
        sb.append(numStoredDtcs + " Stored DTCs. ");
        for (int i = 0; i < numStoredDtcs; i++) {
            sb.append("DTC#" + i + ": " + storedDTCs.get(i) + " ");
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        // Labels carry a leading underscore inside an OBD_DTCInfo{...} wrapper.
        return "OBD_DTCInfo{" +
                "_queryTimeStamp=" + queryTimeStamp +
                ", _isMILon=" + isMILon +
                ", _numDTCs=" + numDTCs +
                ", _isIgnitionSpark=" + isIgnitionSpark +

                ", _testAvailableMisfire=" + testAvailableMisfire +
                ", _testIncompleteMisfire=" + testIncompleteMisfire +
                ", _testAvailableFuelSystem=" + testAvailableFuelSystem +
                ", _testIncompleteFuelSystem=" + testIncompleteFuelSystem +
                ", _testAvailableComponents=" + testAvailableComponents +
                ", _testIncompleteComponents=" + testIncompleteComponents +
                ", _testAvailableCatalyst=" + testAvailableCatalyst +
                ", _testIncompleteCatalyst=" + testIncompleteCatalyst +
                ", _testAvailableHeatedCatalyst=" + testAvailableHeatedCatalyst +
                ", _testIncompleteHeatedCatalyst=" + testIncompleteHeatedCatalyst +
                ", _testAvailableEvaporativeSystem=" + testAvailableEvaporativeSystem +
                ", _testIncompleteEvaporativeSystem=" + testIncompleteEvaporativeSystem +
                ", _testAvailableSecondaryAirSystem=" + testAvailableSecondaryAirSystem +
                ", _testIncompleteSecondaryAirSystem=" + testIncompleteSecondaryAirSystem +
                ", _testAvailableACRefrigerant=" + testAvailableACRefrigerant +
                ", _testIncompleteACRefrigerant=" + testIncompleteACRefrigerant +
                ", _testAvailableOxygenSensor=" + testAvailableOxygenSensor +
                ", _testIncompleteOxygenSensor=" + testIncompleteOxygenSensor +
                ", _testAvailableOxygenSensorHeater=" + testAvailableOxygenSensorHeater +
                ", _testIncompleteOxygenSensorHeater=" + testIncompleteOxygenSensorHeater +
                ", _testAvailableEGRSystem=" + testAvailableEGRSystem +
                ", _testIncompleteEGRSystem=" + testIncompleteEGRSystem +
                ", _freezeFrames=" + describeFreezeFrames() +
                ", _storedDTCs=" + describeStoredDtcs() +

                '}';
    }
}
