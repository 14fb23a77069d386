/*
 * Turns a one-letter state code into a stored state string; any code not matched by the six
 * constants leaves the initial off code "F".
 */
package com.tellelio.appliedballistics.speedtracker.models;

public class SpeedtrackerState {
    public final String ST_ON = "N";
    public final String ST_SLEEP = "S";
    public final String ST_OFF = "F";
    public final String ST_CHARGING = "C";
    public final String ST_FULLY_CHARGED = "D";
    public final  String ST_TEST_MODE = "T";

    protected String st_state = "F";

    public SpeedtrackerState(String msg) {
        switch (msg) {
            case ST_ON:
                st_state = ST_ON;
                break;
            case ST_SLEEP:
                st_state = ST_SLEEP;
                break;
            case ST_OFF:
                st_state = ST_OFF;
                break;
            case ST_CHARGING:
                st_state = ST_CHARGING;
                break;
            case ST_FULLY_CHARGED:
                st_state = ST_FULLY_CHARGED;
                break;
            case ST_TEST_MODE:
                st_state = ST_TEST_MODE;
                break;
            // Unknown codes, including an empty string, keep st_state at "F", the same value as
            // ST_OFF; a null msg makes the switch throw NullPointerException.
            default:
                break;
        }
    }

    /**
     * Stores the given string without checking it against the six codes, so any value can be set.
     */
    public void setSpeedtrackerState(String state) {
        st_state = state;
    }

    public String getSpeedtrackerState() { return st_state; }

}
