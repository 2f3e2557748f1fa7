/*
 * Reads the battery percent and the HWID straight from the hex text of a line-beacon
 * advertisement, without converting it to bytes, and marks the frame type on both update paths.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.enums.FrameType;

/**
 * {@br Description:} Line Beacon Frame. Its keys (HWID, vendor key, lot key) are read over the
 * connection into a LineBeaconModel; the advertisement only shows the HWID.
 *
 * Advertisement, service data 0xFFE1 (byte offsets count the 2 UUID bytes): 0-1 UUID "E1 FF",
 * 2 frame code 0xAD, 3 battery percent, 4-8 HWID (5 bytes, kept as 10 hex chars).
 */

public class LineBeaconFrame extends MinewFrame {

    /**
     * Starts empty and is only ever given a substring, so getHwid never returns null.
     */
    private String hwid = "";

    public String getHwid() {
        return hwid;
    }

    @Override
    public void updateConnectionValue(byte[][] data) {
        super.updateConnectionValue(data);
        this.setFrameType(FrameType.FrameLineBeacon);
    }

    @Override
    public void updateValueWithData(String scanRecord) {
        super.updateValueWithData(scanRecord);
        this.setFrameType(FrameType.FrameLineBeacon);
        // 18 hex chars are 9 bytes; a shorter record keeps the previous values.
        if (scanRecord.length() < 18) {
            return;
        }
        // Hex chars 6-7 are byte 3, so for example "64" parses to 100 percent.
        battery = Integer.parseInt(scanRecord.substring(6, 8), 16);
        // Chars 8-17 are bytes 4-8, kept exactly as received, so their letter case follows the
        // input string.
        hwid = scanRecord.substring(8, 18);
    }
}
