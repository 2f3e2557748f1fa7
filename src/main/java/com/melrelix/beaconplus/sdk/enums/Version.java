/*
 * Callers compare getValue numbers rather than constants. For example, VERSION2_2_60 (5) passes
 * both the >= 4 trigger test and the > 4 advertising-settings test, while VERSION2_0_0 (4) passes
 * only the first.
 */
package com.melrelix.beaconplus.sdk.enums;

/**
 * Firmware generation, chosen from the firmware revision string (GattCallback). Values grow with
 * the generation: 4 and up (VERSION2_0_0 onwards) support triggers and the connectable-slot
 * choice, and above 4 (VERSION2_2_60 onwards) trigger data also carries the advertising
 * settings.
 */
public enum Version {
    // No firmware read yet; the connection fails with it.
    UNDEFIND(0),
    VERSIONBASE(1),
    VERSION0_9_8(2),
    VERSION0_9_9(3),
    VERSION2_0_0(4),
    VERSION2_2_60(5),
    VERSION2_NEW(6),
    VERSION2_5_X(7),
    VERSIONMAX(8);

    private final int value;

    Version(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
