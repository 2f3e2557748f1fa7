/*
 * Plain data holder for one sterilization sensor record: start and end temperature, a tag, a time,
 * the sterilization temperature and a count. Its getters and setters only read and write the
 * matching public fields, and toString prints all six fields.
 */
package com.melrelix.beaconplus.sdk.model;

public class SensorSterilizationModel extends MTSensorModel{


    public int getStartTemp() {
        return startTemp;
    }

    public void setStartTemp(int startTemp) {
        this.startTemp = startTemp;
    }

    public int getEndTemp() {
        return endTemp;
    }

    public void setEndTemp(int endTemp) {
        this.endTemp = endTemp;
    }

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getSterilizationTemp() {
        return sterilizationTemp;
    }

    public void setSterilizationTemp(int sterilizationTemp) {
        this.sterilizationTemp = sterilizationTemp;
    }

    public int getSterilizationCount() {
        return sterilizationCount;
    }

    public void setSterilizationCount(int sterilizationCount) {
        this.sterilizationCount = sterilizationCount;
    }

    /**
     * The fields are public and default to zero, so callers can set them directly without going
     * through the setters.
     */
    public int startTemp=0;
    public int endTemp=0;
    public int tag=0;
    public long time=0L;
    public int sterilizationTemp=0;
    public int sterilizationCount=0;

    @Override
    public String toString() {
        // Prints every field by name, in declaration order, for logging or debugging.
        return "SensorSterilizationModel{" +
                "startTemp=" + startTemp +
                ", endTemp=" + endTemp +
                ", tag=" + tag +
                ", time=" + time +
                ", sterilizationTemp=" + sterilizationTemp +
                ", sterilizationCount=" + sterilizationCount +
                '}';
    }
}
