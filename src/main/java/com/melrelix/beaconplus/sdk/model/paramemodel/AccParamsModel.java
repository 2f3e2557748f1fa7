/*
 * A plain mutable holder whose setters store each argument as given and whose getters hand the
 * same object back, so callers share the stored Pair and int arrays rather than copies, and every
 * field stays null until its setter runs.
 */
package com.melrelix.beaconplus.sdk.model.paramemodel;

import android.util.Pair;

/**
 * Allowed accelerometer settings for one output data rate: the rate (label and index for the
 * set command) and the [min, max] ranges of wake-up threshold and duration with their units.
 */
public class AccParamsModel {

    /**
     * The Pair's first element is the rate label and its second the index sent with the set
     * command; both are stored and returned as set.
     */
    private Pair<String, Integer> ordsValues;
    /**
     * Read as two entries, minimum then maximum; nothing here checks the length or that the
     * minimum is no greater than the maximum.
     */
    private int[] wakeupTimeValues;
    private String wakeupTimeValuesUnit;
    private int[] wakeupDurationValues;
    private String wakeupDurationValuesUnit;

    public Pair<String, Integer> getOrdsValues() {
        return ordsValues;
    }

    public void setOrdsValues(Pair<String, Integer> ordsValues) {
        this.ordsValues = ordsValues;
    }

    /**
     * Returns the stored array itself, so writing into it changes this model's range for every
     * other holder.
     */
    public int[] getWakeupTimeValues() {
        return wakeupTimeValues;
    }

    public void setWakeupTimeValues(int[] wakeupTimeValues) {
        this.wakeupTimeValues = wakeupTimeValues;
    }

    public String getWakeupTimeValuesUnit() {
        return wakeupTimeValuesUnit;
    }

    public void setWakeupTimeValuesUnit(String wakeupTimeValuesUnit) {
        this.wakeupTimeValuesUnit = wakeupTimeValuesUnit;
    }

    public int[] getWakeupDurationValues() {
        return wakeupDurationValues;
    }

    public void setWakeupDurationValues(int[] wakeupDurationValues) {
        this.wakeupDurationValues = wakeupDurationValues;
    }

    public String getWakeupDurationValuesUnit() {
        return wakeupDurationValuesUnit;
    }

    public void setWakeupDurationValuesUnit(String wakeupDurationValuesUnit) {
        this.wakeupDurationValuesUnit = wakeupDurationValuesUnit;
    }
}
