/*
 * Decodes a temperature sensor advertisement into a battery percent and a fractional Celsius
 * reading. It tags the frame as a temperature sensor on both update paths.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

/**
 * {@br Description:} Temperature Sensor Frame.
 *
 * Advertisement, service data 0xFFE1 (byte offsets count the 2 UUID bytes): 0-1 UUID "E1 FF",
 * 2 frame code 0xA8, 3 battery percent, 4-5 temperature in °C as 8.8 fixed point: a signed whole
 * byte, then a fraction byte in 1/256 steps, e.g. 0xFB 0x40 → -4.75.
 */

public class TemperatureFrame extends MinewFrame {

    /**
     * The resolution is 1/256 °C, about 0.0039, set by the fraction byte.
     */
    private double temperature;

    public double getTemperature() {
        return temperature;
    }

    @Override
    public void updateConnectionValue(byte[][] data) {
        super.updateConnectionValue(data);
        this.setFrameType(FrameType.FrameTempSensor);
    }

    @Override
    public void updateValueWithData(String scanRecord) {
        super.updateValueWithData(scanRecord);
        this.setFrameType(FrameType.FrameTempSensor);
        byte[] data = Tools.hexStringToByte(scanRecord);
        // A record shorter than the layout keeps the previous values.
        if (data == null || data.length < 6) {
            return;
        }
        battery = data[3] & 0xff;
        // data[4] is left signed so that negative temperatures come out right, while data[5] is
        // masked. For example, 0x19 0x80 gives 25 + 128/256 = 25.5.
        temperature = data[4] + (data[5] & 0xff) / 256.0;
    }
}
