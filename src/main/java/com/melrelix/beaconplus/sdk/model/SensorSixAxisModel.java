/*
 * A value holder for one six-axis record, with a timestamp, three acceleration axes and three
 * angular axes. Every field has a plain getter and setter, and nothing is converted.
 */
package com.melrelix.beaconplus.sdk.model;

/**
 * One six-axis history record. A record holds either the acceleration (A_) or the angular
 * values (D_); the other three stay 0.
 */
public class SensorSixAxisModel extends MTSensorModel {

    private int date;
    /**
     * All six values default to 0.0, which is why the unused group of a record reads as zero.
     */
    private double A_XAxis;
    private double A_YAxis;
    private double A_ZAxis;
    /**
     * A caller can tell which kind a record is only by which group is nonzero, so a real all-zero
     * reading looks the same as an unused group.
     */
    private double D_XAxis;
    private double D_YAxis;
    private double D_ZAxis;

    public int getDate() {
        return date;
    }

    public void setDate(int date) {
        this.date = date;
    }

    public double getA_XAxis() {
        return A_XAxis;
    }

    public void setA_XAxis(double a_XAxis) {
        A_XAxis = a_XAxis;
    }

    public double getA_YAxis() {
        return A_YAxis;
    }

    public void setA_YAxis(double a_YAxis) {
        A_YAxis = a_YAxis;
    }

    public double getA_ZAxis() {
        return A_ZAxis;
    }

    public void setA_ZAxis(double a_ZAxis) {
        A_ZAxis = a_ZAxis;
    }

    public double getD_XAxis() {
        return D_XAxis;
    }

    public void setD_XAxis(double d_XAxis) {
        D_XAxis = d_XAxis;
    }

    public double getD_YAxis() {
        return D_YAxis;
    }

    public void setD_YAxis(double d_YAxis) {
        D_YAxis = d_YAxis;
    }

    public double getD_ZAxis() {
        return D_ZAxis;
    }

    public void setD_ZAxis(double d_ZAxis) {
        D_ZAxis = d_ZAxis;
    }
}
