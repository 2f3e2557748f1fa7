/*
 * Reads battery and pressure from an advertisement's hex string by character position; on the
 * connection path this class adds only the frame type, so pressure keeps its last scanned value.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.enums.FrameType;

/**
 * {@br Description:} Atmospheric Pressure Frame.
 *
 * Advertisement, service data 0xFFE1 (byte offsets count the 2 UUID bytes): 0-1 UUID "E1 FF",
 * 2 frame code 0xAB, 3 battery percent, 4-7 pressure in Pa, unsigned big-endian, e.g.
 * 0x00018BCD → 101325.
 */

public class APFrame extends MinewFrame {

    private long pressure;

    public long getPressure() {
        return pressure;
    }

    @Override
    public void updateConnectionValue(byte[][] data) {
        super.updateConnectionValue(data);
        this.setFrameType(FrameType.FrameAP);
    }

    @Override
    public void updateValueWithData(String scanRecord) {
        super.updateValueWithData(scanRecord);
        this.setFrameType(FrameType.FrameAP);
        // 16 hex chars are 8 bytes; a shorter record keeps the previous values.
        if (scanRecord.length() < 16) {
            return;
        }
        // The string indices are twice the byte offsets, so hex characters 6-7 are byte 3, the
        // battery.
        battery = Integer.parseInt(scanRecord.substring(6, 8), 16);
        // Eight hex digits can reach 0xFFFFFFFF, beyond int's range, so the value is parsed as a
        // long.
        pressure = Long.parseLong(scanRecord.substring(8, 16), 16);
    }
}
