/*
 * Reads battery and the cycle count from an advertisement hex string by position; the connection
 * path only stamps the frame type, and a short record leaves both values as they were.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.enums.FrameType;

/**
 * {@br Description:} Autoclave Cycles Frame: how many sterilisation cycles the tag has been
 * through.
 *
 * Advertisement, service data 0xFFE1 (byte offsets count the 2 UUID bytes): 0-1 UUID "E1 FF",
 * 2 frame code 0xB2, 3 battery percent, 4-7 cycle count, unsigned big-endian.
 */

public class AutoclaveCyclesFrame extends MinewFrame {

    private long cycles;

    public long getCycles() {
        return cycles;
    }

    @Override
    public void updateConnectionValue(byte[][] data) {
        super.updateConnectionValue(data);
        this.setFrameType(FrameType.FrameAutoclaveCycles);
    }

    @Override
    public void updateValueWithData(String scanRecord) {
        super.updateValueWithData(scanRecord);
        this.setFrameType(FrameType.FrameAutoclaveCycles);
        // 16 hex chars are 8 bytes; a shorter record keeps the previous values.
        if (scanRecord.length() < 16) {
            return;
        }
        battery = Integer.parseInt(scanRecord.substring(6, 8), 16);
        // Counts up to 4294967295 fit a long but not an int, hence Long.parseLong on the eight hex
        // digits.
        cycles = Long.parseLong(scanRecord.substring(8, 16), 16);
    }
}
