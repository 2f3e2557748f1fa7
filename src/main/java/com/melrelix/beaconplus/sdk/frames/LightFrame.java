/*
 * Decodes a light sensor's advertisement into a battery percent and an illuminance. It sets the
 * light-sensor frame type whether the frame is filled from a scan or from a connection.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

/**
 * {@br Description:} Light Sensor Frame.
 *
 * Advertisement, service data 0xFFE1 (byte offsets count the 2 UUID bytes): 0-1 UUID "E1 FF",
 * 2 frame code 0xA3, 3 battery percent, 4-5 illuminance in lux, unsigned big-endian.
 */

public class LightFrame extends MinewFrame {

    private int luminance;

    public int getLuminance() {
        return luminance;
    }

    @Override
    public void updateConnectionValue(byte[][] data) {
        super.updateConnectionValue(data);
        this.setFrameType(FrameType.FrameLightSensor);
    }

    @Override
    public void updateValueWithData(String scanRecord) {
        super.updateValueWithData(scanRecord);
        // The type is set before the length check, so even a short record marks the frame as a
        // light sensor.
        this.setFrameType(FrameType.FrameLightSensor);
        byte[] data = Tools.hexStringToByte(scanRecord);
        // A record shorter than the layout keeps the previous values.
        if (data == null || data.length < 6) {
            return;
        }
        battery = data[3] & 0xff;
        // Both bytes are masked before they are combined, so 0x01 0x2C gives 256 + 44 = 300 lux
        // and the value stays within 0 to 65535.
        luminance = ((data[4] & 0xff) << 8) | (data[5] & 0xff);
    }
}
