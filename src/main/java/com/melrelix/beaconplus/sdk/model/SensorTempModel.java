/*
 * A value holder for one temperature record: a timestamp and a float temperature, plus the
 * inherited success flag.
 */
package com.melrelix.beaconplus.sdk.model;

/**
 * One temperature-only history record. date is the beacon's timestamp in seconds.
 */
public class SensorTempModel extends MTSensorModel {

    private int date;
    /**
     * No unit conversion happens here; the value is kept as set.
     */
    private float temperature;

    public int getDate() {
        return date;
    }

    public void setDate(int date) {
        this.date = date;
    }

    public float getTemperature() {
        return temperature;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }
}
