/*
 * Reads battery and UUID straight from the hex string by character position, checking the length
 * in characters, not bytes.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.enums.FrameType;

/**
 * {@br Description:} GInfo Frame: the battery and a 16-byte UUID.
 *
 * Advertisement, service data 0xFFE1 (byte offsets count the 2 UUID bytes): 0-1 UUID "E1 FF",
 * 2 frame code 0xB1, 3 battery percent, 4-19 UUID (16 bytes, kept in the 8-4-4-4-12 form).
 */

public class GInfoFrame extends MinewFrame {

    /**
     * Empty until a long enough record arrives, and never null.
     */
    private String uuid = "";

    public String getUuid() {
        return uuid;
    }

    @Override
    public void updateConnectionValue(byte[][] data) {
        super.updateConnectionValue(data);
        this.setFrameType(FrameType.FrameGInfo);
    }

    @Override
    public void updateValueWithData(String scanRecord) {
        super.updateValueWithData(scanRecord);
        this.setFrameType(FrameType.FrameGInfo);
        // 40 hex chars are 20 bytes; a shorter record keeps the previous values.
        if (scanRecord.length() < 40) {
            return;
        }
        battery = Integer.parseInt(scanRecord.substring(6, 8), 16);
        // Characters 8..39 are bytes 4..19, 32 hex digits that formatUuid turns into 8-4-4-4-12
        // groups.
        uuid = formatUuid(scanRecord.substring(8, 40));
    }
}
