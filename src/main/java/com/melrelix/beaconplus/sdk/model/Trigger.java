/*
 * A plain holder for one slot's trigger settings. Every field is stored as set, with no checks
 * between the fields.
 */
package com.melrelix.beaconplus.sdk.model;

import com.melrelix.beaconplus.sdk.enums.TriggerType;

/**
 * The trigger of one slot. condition is the type's threshold or duration; advInterval, radio TX
 * power and alwaysAdvertising are only carried by firmware with a version value above 4.
 */
public class Trigger {

    private int curSlot;
    private TriggerType triggerType;
    private int condition;
    /**
     * These three default to 0, 0 and false, and that is what they read as when they have not been
     * set.
     */
    private int advInterval;
    private int radioTxpower;
    private boolean alwaysAdvertising;

    public int getCurSlot() {
        return curSlot;
    }

    public void setCurSlot(int curSlot) {
        this.curSlot = curSlot;
    }

    public TriggerType getTriggerType() {
        return triggerType;
    }

    /**
     * triggerType stays null until it is set, so a Trigger built without calling setTriggerType
     * has no type.
     */
    public void setTriggerType(TriggerType triggerType) {
        this.triggerType = triggerType;
    }

    public int getCondition() {
        return condition;
    }

    public void setCondition(int condition) {
        this.condition = condition;
    }

    public int getAdvInterval() {
        return advInterval;
    }

    public void setAdvInterval(int advInterval) {
        this.advInterval = advInterval;
    }

    public int getRadioTxpower() {
        return radioTxpower;
    }

    public void setRadioTxpower(int radioTxpower) {
        this.radioTxpower = radioTxpower;
    }

    public boolean isAlwaysAdvertising() {
        return alwaysAdvertising;
    }

    public void setAlwaysAdvertising(boolean alwaysAdvertising) {
        this.alwaysAdvertising = alwaysAdvertising;
    }
}
