/*
 * Holds one alarm time window as a start and end hour and minute, together with its on/off byte
 * and its window number.
 */
package com.melrelix.beaconplus.sdk.model;

/**
 * One alarm time window. timeInterval says which of the three windows (1, 2 or 3) it is;
 * timeSwitch is the window's on/off byte.
 */
public class SensorTimeModel extends MTSensorModel {

    private int startHour;
    private int startMinute;
    private int endHour;
    private int endMinute;
    private int timeSwitch;
    private int timeInterval;

    /**
     * Hour and minute are set together and stored without range checks, so values such as 25 or 61
     * would be kept as given.
     */
    public void setStartTime(int hour, int minute) {
        this.startHour = hour;
        this.startMinute = minute;
    }

    /**
     * Nothing compares the end with the start, so a window that ends before it starts, such as
     * 22:00 to 06:00, is stored unchanged.
     */
    public void setEndTime(int hour, int minute) {
        this.endHour = hour;
        this.endMinute = minute;
    }

    public int getStartHour() {
        return startHour;
    }

    public int getStartMinute() {
        return startMinute;
    }

    public int getEndHour() {
        return endHour;
    }

    public int getEndMinute() {
        return endMinute;
    }

    public int getTimeSwitch() {
        return timeSwitch;
    }

    public void setTimeSwitch(int timeSwitch) {
        this.timeSwitch = timeSwitch;
    }

    public int getTimeInterval() {
        return timeInterval;
    }

    public void setTimeInterval(int timeInterval) {
        this.timeInterval = timeInterval;
    }
}
