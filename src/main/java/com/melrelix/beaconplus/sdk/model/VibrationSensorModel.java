/*
 * Holds the vibration sensitivity byte of a reply, together with the inherited success flag.
 */
package com.melrelix.beaconplus.sdk.model;

/**
 * Vibration sensitivity as the beacon reports it (the raw byte of the reply).
 */
public class VibrationSensorModel extends MTSensorModel {

    /**
     * Stored as an int, without mapping it to levels.
     */
    private int vibrationState;

    public int getVibrationState() {
        return vibrationState;
    }

    public void setVibrationState(int vibrationState) {
        this.vibrationState = vibrationState;
    }
}
