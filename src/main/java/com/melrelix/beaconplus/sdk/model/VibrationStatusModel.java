/*
 * Holds the vibration on/off byte of a reply, together with the inherited success flag.
 */
package com.melrelix.beaconplus.sdk.model;

/**
 * Vibration sensor on/off status as the beacon reports it (the raw byte of the reply).
 */
public class VibrationStatusModel extends MTSensorModel {

    /**
     * Kept as the raw int; unlike VibrationFrame's flag, nothing here maps it to a boolean.
     */
    private int vibrationStatus;

    public int getVibrationStatus() {
        return vibrationStatus;
    }

    public void setVibrationStatus(int vibrationStatus) {
        this.vibrationStatus = vibrationStatus;
    }
}
