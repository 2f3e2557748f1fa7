/*
 * A value holder for one magnetometer record: a timestamp and three axis values, plus the
 * inherited success flag.
 */
package com.melrelix.beaconplus.sdk.model;

/**
 * One magnetometer history record. date is the beacon's timestamp in seconds.
 */
public class SensorMAGModel extends MTSensorModel {

    private int date;
    /**
     * The axis values are double here while MAGFrame keeps int raw counts; this class does no
     * conversion between them.
     */
    private double XAxis;
    private double YAxis;
    private double ZAxis;

    public int getDate() {
        return date;
    }

    public void setDate(int date) {
        this.date = date;
    }

    public double getXAxis() {
        return XAxis;
    }

    public void setXAxis(double XAxis) {
        this.XAxis = XAxis;
    }

    public double getYAxis() {
        return YAxis;
    }

    public void setYAxis(double YAxis) {
        this.YAxis = YAxis;
    }

    public double getZAxis() {
        return ZAxis;
    }

    public void setZAxis(double ZAxis) {
        this.ZAxis = ZAxis;
    }
}
