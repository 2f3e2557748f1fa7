/*
 * A value holder for one air-pressure record, inheriting the success flag from MTSensorModel.
 */
package com.melrelix.beaconplus.sdk.model;

/**
 * One air-pressure history record. date is the beacon's timestamp in seconds.
 */
public class SensorAPModel extends MTSensorModel {

    private int date;
    /**
     * No unit or rounding is applied here; the value is stored as given.
     */
    private double pressure;

    public int getDate() {
        return date;
    }

    public void setDate(int date) {
        this.date = date;
    }

    public double getPressure() {
        return pressure;
    }

    public void setPressure(double pressure) {
        this.pressure = pressure;
    }
}
