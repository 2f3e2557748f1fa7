/*
 * Reads battery and force from an advertisement record; nothing beyond the frame type is decoded
 * on the connection path.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

/**
 * {@br Description:} Force Sensor Frame.
 *
 * Advertisement, service data 0xFFE1 (byte offsets count the 2 UUID bytes): 0-1 UUID "E1 FF",
 * 2 frame code 0xA4, 3 battery percent, 4-5 force in grams, unsigned big-endian.
 */

public class ForceFrame extends MinewFrame {

    private int force;

    public int getForce() {
        return force;
    }

    @Override
    public void updateConnectionValue(byte[][] data) {
        super.updateConnectionValue(data);
        this.setFrameType(FrameType.FrameForceSensor);
    }

    @Override
    public void updateValueWithData(String scanRecord) {
        super.updateValueWithData(scanRecord);
        this.setFrameType(FrameType.FrameForceSensor);
        byte[] data = Tools.hexStringToByte(scanRecord);
        // A record shorter than the layout keeps the previous values.
        if (data == null || data.length < 6) {
            return;
        }
        battery = data[3] & 0xff;
        // Unsigned big-endian with both bytes masked, so 0x01 0xF4 gives 500 grams and the maximum
        // is 65535.
        force = ((data[4] & 0xff) << 8) | (data[5] & 0xff);
    }
}
