/*
 * Decodes a PIR motion sensor advertisement into a battery percent and a motion status. It tags
 * the frame as a PIR sensor frame whenever either update path runs.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

/**
 * {@br Description:} PIR (motion) Sensor Frame.
 *
 * Advertisement, service data 0xFFE1 (byte offsets count the 2 UUID bytes): 0-1 UUID "E1 FF",
 * 2 frame code 0xA5, 3 battery percent, 4 PIR status: 0 nothing detected, 1 motion detected.
 */

public class PIRFrame extends MinewFrame {

    private int pirStatus;

    public int getPirStatus() {
        return pirStatus;
    }

    @Override
    public void updateConnectionValue(byte[][] data) {
        super.updateConnectionValue(data);
        this.setFrameType(FrameType.FramePIRSensor);
    }

    @Override
    public void updateValueWithData(String scanRecord) {
        super.updateValueWithData(scanRecord);
        // The type is set before the length check, so a truncated record still leaves the frame
        // typed as PIR.
        this.setFrameType(FrameType.FramePIRSensor);
        byte[] data = Tools.hexStringToByte(scanRecord);
        // A record shorter than the layout keeps the previous values.
        if (data == null || data.length < 5) {
            return;
        }
        battery = data[3] & 0xff;
        // Stored as the unsigned byte, so a value other than 0 or 1 is passed on unchanged rather
        // than reduced to a flag.
        pirStatus = data[4] & 0xff;
    }
}
