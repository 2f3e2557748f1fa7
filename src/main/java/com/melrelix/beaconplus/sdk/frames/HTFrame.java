/*
 * Decodes temperature, humidity and battery from an advertisement; both readings use the same
 * fixed-point rule, and the connection path sets only the frame type.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

/**
 * {@br Description:} Temperature and Humidity Frame.
 *
 * Advertisement, service data 0xFFE1 (byte offsets count the 2 UUID bytes): 0-1 UUID "E1 FF",
 * 2 frame code 0xA1, 3 battery percent, 4-5 temperature in °C, 6-7 relative humidity in %.
 * Both values are 8.8 fixed point: a signed whole byte, then a fraction byte in 1/256 steps,
 * e.g. 0x17 0x80 → 23.5.
 */

public class HTFrame extends MinewFrame {

    private double temperature;
    private double humidity;

    public double getHumidity() {
        return humidity;
    }

    public double getTemperature() {
        return temperature;
    }

    @Override
    public void updateConnectionValue(byte[][] data) {
        super.updateConnectionValue(data);
        this.setFrameType(FrameType.FrameHTSensor);
    }

    @Override
    public void updateValueWithData(String scanRecord) {
        super.updateValueWithData(scanRecord);
        this.setFrameType(FrameType.FrameHTSensor);
        byte[] data = Tools.hexStringToByte(scanRecord);
        // A record shorter than the layout keeps the previous values.
        if (data == null || data.length < 8) {
            return;
        }
        battery = data[3] & 0xff;
        // Signed whole byte plus unsigned fraction: 0xFB 0xC0 gives -5 + 192/256 = -4.25 °C, so
        // readings between -1 and 0 use whole byte 0xFF.
        temperature = data[4] + (data[5] & 0xff) / 256.0;
        // Same decoding as temperature; a humidity of 45.25 arrives as 0x2D 0x40.
        humidity = data[6] + (data[7] & 0xff) / 256.0;
    }
}
