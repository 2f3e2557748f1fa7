/*
 * Holds PIR sensor settings along with the inherited success flag, storing the values without
 * checks.
 */
package com.melrelix.beaconplus.sdk.model;

/**
 * PIR sensor settings: the time value of the reply and whether the sensor may trigger again
 * while already triggered.
 */
public class SensorPIRModel extends MTSensorModel {

    /**
     * Stored as given; this class does not fix the unit.
     */
    private int time;
    private boolean repeatTrigger;

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public boolean isRepeatTrigger() {
        return repeatTrigger;
    }

    public void setRepeatTrigger(boolean repeatTrigger) {
        this.repeatTrigger = repeatTrigger;
    }
}
