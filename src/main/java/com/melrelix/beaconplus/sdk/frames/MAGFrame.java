/*
 * Decodes a magnetometer advertisement into a battery percent and three signed axis readings. It
 * sets the magnetometer frame type on both the scan and connection paths. The axis values stay raw
 * sensor counts with no scaling.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

/**
 * {@br Description:} Magnetometer Frame.
 *
 * Advertisement, service data 0xFFE1 (byte offsets count the 2 UUID bytes): 0-1 UUID "E1 FF",
 * 2 frame code 0xAA, 3 battery percent, 4-5 X, 6-7 Y, 8-9 Z, each the sensor's raw reading as a
 * signed 16-bit big-endian number.
 */

public class MAGFrame extends MinewFrame {

    /**
     * Each axis holds a signed reading from -32768 to 32767, taken from the last record long
     * enough to parse; until then it is 0.
     */
    private int xAxis;
    private int yAxis;
    private int zAxis;

    public int getXAxis() {
        return xAxis;
    }

    public int getYAxis() {
        return yAxis;
    }

    public int getZAxis() {
        return zAxis;
    }

    @Override
    public void updateConnectionValue(byte[][] data) {
        super.updateConnectionValue(data);
        this.setFrameType(FrameType.FrameMAG);
    }

    @Override
    public void updateValueWithData(String scanRecord) {
        super.updateValueWithData(scanRecord);
        this.setFrameType(FrameType.FrameMAG);
        byte[] data = Tools.hexStringToByte(scanRecord);
        // A record shorter than the layout keeps the previous values.
        if (data == null || data.length < 10) {
            return;
        }
        battery = data[3] & 0xff;
        // The high byte keeps its sign, so 0xFF 0x9C → -100.
        xAxis = (data[4] << 8) | (data[5] & 0xff);
        // Only the low byte is masked. Masking the high byte as well would turn 0xFF 0x9C into
        // 65436 instead of a negative value.
        yAxis = (data[6] << 8) | (data[7] & 0xff);
        zAxis = (data[8] << 8) | (data[9] & 0xff);
    }
}
