/*
 * Decodes three-axis acceleration and battery from an advertisement; on the connection path this
 * class adds only the frame type.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

/**
 * {@br Description:} Accelerometer Frame.
 *
 * Advertisement, service data 0xFFE1 (byte offsets count the 2 UUID bytes): 0-1 UUID "E1 FF",
 * 2 frame code 0xA2, 3 battery percent, 4-5 X, 6-7 Y, 8-9 Z acceleration in g. Each axis is 8.8
 * fixed point: a signed whole byte, then a fraction byte in 1/256 steps, e.g. 0xFF 0x80 → -0.5.
 */

public class AccFrame extends MinewFrame {

    private double xAxis;
    private double yAxis;
    private double zAxis;

    public double getXAxis() {
        return xAxis;
    }

    public double getYAxis() {
        return yAxis;
    }

    public double getZAxis() {
        return zAxis;
    }

    @Override
    public void updateConnectionValue(byte[][] data) {
        super.updateConnectionValue(data);
        this.setFrameType(FrameType.FrameAccSensor);
    }

    @Override
    public void updateValueWithData(String scanRecord) {
        super.updateValueWithData(scanRecord);
        this.setFrameType(FrameType.FrameAccSensor);
        // Decoding to bytes first lets the signed axis bytes be used directly; a null result is
        // tolerated by the check below.
        byte[] data = Tools.hexStringToByte(scanRecord);
        // A record shorter than the layout keeps the previous values.
        if (data == null || data.length < 10) {
            return;
        }
        battery = data[3] & 0xff;
        // The whole byte keeps its sign while the fraction is masked to 0..255 and always adds,
        // e.g. 0xFE 0x40 gives -2 + 64/256 = -1.75.
        xAxis = data[4] + (data[5] & 0xff) / 256.0;
        yAxis = data[6] + (data[7] & 0xff) / 256.0;
        zAxis = data[8] + (data[9] & 0xff) / 256.0;
    }
}
