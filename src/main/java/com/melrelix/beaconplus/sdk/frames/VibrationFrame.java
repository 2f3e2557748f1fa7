/*
 * Decodes a vibration sensor advertisement into a battery percent and a vibrating flag. It tags
 * the frame as a vibration frame on both update paths.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

/**
 * {@br Description:} Vibration Sensor Frame.
 *
 * Advertisement, service data 0xFFE1 (byte offsets count the 2 UUID bytes): 0-1 UUID "E1 FF",
 * 2 frame code 0xAC, 3 battery percent, 4 vibration status: 0 still, any other value vibrating.
 */

public class VibrationFrame extends MinewFrame {

    /**
     * Held as a flag rather than the raw byte, so the exact status value from the advertisement is
     * not kept.
     */
    private boolean vibrationStatus;

    public boolean isVibrationStatus() {
        return vibrationStatus;
    }

    @Override
    public void updateConnectionValue(byte[][] data) {
        super.updateConnectionValue(data);
        this.setFrameType(FrameType.FrameVibration);
    }

    @Override
    public void updateValueWithData(String scanRecord) {
        super.updateValueWithData(scanRecord);
        this.setFrameType(FrameType.FrameVibration);
        byte[] data = Tools.hexStringToByte(scanRecord);
        // A record shorter than the layout keeps the previous values.
        if (data == null || data.length < 5) {
            return;
        }
        battery = data[3] & 0xff;
        // Any nonzero byte counts as vibrating, so 0x01 and 0xFF both give true and only 0x00
        // gives false.
        vibrationStatus = data[4] != 0;
    }
}
