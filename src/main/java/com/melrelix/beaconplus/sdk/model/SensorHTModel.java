/*
 * A value holder for one temperature and humidity record. The fields are only set and read, with
 * no conversion.
 */
package com.melrelix.beaconplus.sdk.model;

/**
 * One temperature and humidity history record. date is the beacon's timestamp in seconds.
 */
public class SensorHTModel extends MTSensorModel {

    private int date;
    /**
     * Both readings are kept as float, exactly as the setter gives them; no unit conversion
     * happens in this class.
     */
    private float temperature;
    private float humidity;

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

    public float getHumidity() {
        return humidity;
    }

    public void setHumidity(float humidity) {
        this.humidity = humidity;
    }
}
