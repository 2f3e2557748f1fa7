/*
 * Maps trigger wire codes to named sources. To find a type from a mask bit, add the mask's offset
 * to the bit index: bit 3 of the sensor mask gives 3 + 8 = 11, LIGHT_BELOW_ALARM, and bit 1 of the
 * auto mask gives 1 + 16 = 17, VIBRATION_DETECT.
 */
package com.melrelix.beaconplus.sdk.enums;

/**
 * Trigger sources of a slot. The value is also the bit position in the supported-trigger masks
 * of command 28: bit i of the default mask is value i, of the sensor mask value i + 8 and of the
 * auto mask value i + 16 (see ConnectService.addTriggers). The values equal the wire codes used
 * by the trigger read (command 24) and write (command 23), so one number identifies a type
 * everywhere. TRIGGER_SRC_NONE (sent as 0xFF) is -1 and so never matches a mask bit.
 */
public enum TriggerType {
    TRIGGER_SRC_NONE(-1),
    MOTION_DETECT(0),
    TEMPERATURE_ABOVE_ALARM(1),
    TEMPERATURE_BELOW_ALARM(2),
    HUMIDITY_ABOVE_ALRM(3),
    HUMIDITY_BELOW_ALRM(4),
    LIGHT_ABOVE_ALRM(5),
    BTN_PUSH_EVT(6),
    BTN_RELEASE_EVT(7),
    BTN_STAP_EVT(8),
    BTN_DTAP_EVT(9),
    BTN_TTAP_EVT(10),
    LIGHT_BELOW_ALARM(11),
    FORCE_ABOVE_ALRM(12),
    FORCE_BELOW_ALRM(13),
    PIR_DETECT(14),
    TVOC_ABOVE_ALARM(15),
    TVOC_BELOW_ALARM(16),
    VIBRATION_DETECT(17),
    LEAKAGE_ALARM(18),
    // Reported by the trigger read only; ConnectService never lists it as supported.
    TEMPERATURE_RECOVER(19);

    /**
     * Wire code and mask position in one number; it is unique per constant, so a reverse lookup
     * can match on it.
     */
    private final int value;

    TriggerType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
