/*
 * Decodes a photoresistor advertisement into a battery percent and a dark-or-light status. It
 * marks the frame as a photoresistance frame on both the scan and connection paths.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

/**
 * {@br Description:} Photoresistance Frame.
 *
 * Advertisement, service data 0xFFE1 (byte offsets count the 2 UUID bytes): 0-1 UUID "E1 FF",
 * 2 frame code 0xA6, 3 battery percent, 4 light status: 0 dark, 1 light.
 */

public class PhotosensitiveFrame extends MinewFrame {

    private int lightStatus;

    public int getLightStatus() {
        return lightStatus;
    }

    @Override
    public void updateConnectionValue(byte[][] data) {
        // Only the shared slot parameters are read from the connection rows; lightStatus changes
        // only when an advertisement is parsed.
        super.updateConnectionValue(data);
        this.setFrameType(FrameType.FramePhotoresistance);
    }

    @Override
    public void updateValueWithData(String scanRecord) {
        super.updateValueWithData(scanRecord);
        this.setFrameType(FrameType.FramePhotoresistance);
        byte[] data = Tools.hexStringToByte(scanRecord);
        // A record shorter than the layout keeps the previous values.
        if (data == null || data.length < 5) {
            return;
        }
        battery = data[3] & 0xff;
        // Read as unsigned, so 0x01 gives 1 for light, and any byte value from 0 to 255 is kept as
        // it is.
        lightStatus = data[4] & 0xff;
    }
}
