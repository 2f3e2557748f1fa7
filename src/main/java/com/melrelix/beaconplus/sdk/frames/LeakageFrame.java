/*
 * Decodes a leakage sensor's advertisement into a battery percent and a leak status. It tags the
 * frame with its type on both the scan path and the connection path.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

/**
 * {@br Description:} Leakage Sensor Frame.
 *
 * Advertisement, service data 0xFFE1 (byte offsets count the 2 UUID bytes): 0-1 UUID "E1 FF",
 * 2 frame code 0xB0, 3 battery percent, 4 leakage status: 0 dry, 1 leak detected.
 */

public class LeakageFrame extends MinewFrame {

    private int leakageStatus;

    public int getLeakageStatus() {
        return leakageStatus;
    }

    @Override
    public void updateConnectionValue(byte[][] data) {
        // The common slot parameters come from the base class. No leak status is read from the
        // connection rows, so only the type is set here.
        super.updateConnectionValue(data);
        this.setFrameType(FrameType.FrameLeakage);
    }

    @Override
    public void updateValueWithData(String scanRecord) {
        super.updateValueWithData(scanRecord);
        this.setFrameType(FrameType.FrameLeakage);
        byte[] data = Tools.hexStringToByte(scanRecord);
        // A record shorter than the layout keeps the previous values.
        if (data == null || data.length < 5) {
            return;
        }
        battery = data[3] & 0xff;
        // Masking with 0xff reads the byte as unsigned, so 0x01 gives 1 and 0x80 gives 128 rather
        // than -128.
        leakageStatus = data[4] & 0xff;
    }
}
