/*
 * Decodes an Eddystone TLM advertisement into battery voltage, temperature, advertising count and
 * uptime, and tags the frame as TLM on both update paths. The shared battery field is never
 * written in this class, so getBattery keeps its default of -1.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

/**
 * {@br Description:} Eddystone TLM Frame (unencrypted telemetry).
 *
 * Advertisement, service data 0xFEAA (byte offsets count the 2 UUID bytes): 0-1 UUID "AA FE",
 * 2 frame type 0x20, 3 TLM version 0x00, 4-5 battery voltage in mV, 6-7 temperature in °C as 8.8
 * fixed point (signed whole byte, then 1/256 fractions), 8-11 advertising PDU count, 12-15 time
 * since power-on in 0.1 s units. All big-endian and unsigned except the temperature. The frame
 * carries no battery percent.
 */

public class TlmFrame extends MinewFrame {

    private int batteryVol;
    private double temperature;
    /**
     * These are long because the 32-bit unsigned counters can exceed Integer.MAX_VALUE.
     */
    private long advCount;
    private long secCount;

    public long getAdvCount() {
        return advCount;
    }

    public int getBatteryVol() {
        return batteryVol;
    }

    /**
     * Time since power-on as sent, in 0.1 s units.
     */
    public long getSecCount() {
        return secCount;
    }

    public double getTemperature() {
        return temperature;
    }

    @Override
    public void updateConnectionValue(byte[][] data) {
        super.updateConnectionValue(data);
        this.setFrameType(FrameType.FrameTLM);
    }

    @Override
    public void updateValueWithData(String scanRecord) {
        super.updateValueWithData(scanRecord);
        this.setFrameType(FrameType.FrameTLM);
        byte[] data = Tools.hexStringToByte(scanRecord);
        // A record shorter than the layout keeps the previous values.
        if (data == null || data.length < 16) {
            return;
        }
        // Read as unsigned millivolts, so 0x0B 0xB8 gives 2816 + 184 = 3000 mV.
        batteryVol = ((data[4] & 0xff) << 8) | (data[5] & 0xff);
        // Uses the same 8.8 reading as the sensor frames, so 0xFF 0x80 gives -1 + 0.5 = -0.5 °C.
        temperature = data[6] + (data[7] & 0xff) / 256.0;
        // The counters are taken from the hex text, not the byte array; chars 16-23 are bytes
        // 8-11. Long.parseLong keeps the value unsigned, so FFFFFFFF becomes 4294967295.
        advCount = Long.parseLong(scanRecord.substring(16, 24), 16);
        // Chars 24-31 are bytes 12-15. Dividing by 10 gives seconds, so 0x00000064 is 100, which
        // is 10 s.
        secCount = Long.parseLong(scanRecord.substring(24, 32), 16);
    }
}
