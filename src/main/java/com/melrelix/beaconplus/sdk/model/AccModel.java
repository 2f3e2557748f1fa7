/*
 * A plain holder for accelerometer settings. As an MTSensorModel it also carries the success flag
 * of the request.
 */
package com.melrelix.beaconplus.sdk.model;

/**
 * Accelerometer settings, in the order of the set command: output data rate index, wake-up
 * threshold and wake-up duration.
 */
public class AccModel extends MTSensorModel {

    private int odr;
    private int wakeupThreshold;
    private int wakeupDuration;

    public int getOdr() {
        return odr;
    }

    /**
     * The setters only store the value and check no range, so any limits are left to the beacon.
     */
    public void setOdr(int odr) {
        this.odr = odr;
    }

    public int getWakeupThreshold() {
        return wakeupThreshold;
    }

    public void setWakeupThreshold(int wakeupThreshold) {
        this.wakeupThreshold = wakeupThreshold;
    }

    public int getWakeupDuration() {
        return wakeupDuration;
    }

    public void setWakeupDuration(int wakeupDuration) {
        this.wakeupDuration = wakeupDuration;
    }
}
