/*
 * Extracts battery and a variable-length name from an advertisement; the name is whatever bytes
 * follow the battery, so its length follows the record's length.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * {@br Description:} Device Info Frame: the battery and the device name.
 *
 * Advertisement, service data 0xFFE1 (byte offsets count the 2 UUID bytes): 0-1 UUID "E1 FF",
 * 2 frame code 0xB3, 3 battery percent, 4 to the end the device name in ASCII (trailing zero
 * bytes are dropped).
 */

public class DeviceInfoFrame extends MinewFrame {

    /**
     * Starts empty and is only ever replaced by a decoded string, so getName never returns null.
     */
    private String name = "";

    public String getName() {
        return name;
    }

    @Override
    public void updateConnectionValue(byte[][] data) {
        super.updateConnectionValue(data);
        this.setFrameType(FrameType.FrameDeviceInfo);
    }

    @Override
    public void updateValueWithData(String scanRecord) {
        super.updateValueWithData(scanRecord);
        this.setFrameType(FrameType.FrameDeviceInfo);
        byte[] data = Tools.hexStringToByte(scanRecord);
        // Without the battery byte nothing is read; an empty name is allowed.
        if (data == null || data.length < 4) {
            return;
        }
        // With exactly 4 bytes, copyOfRange(data, 4, 4) is empty and the name becomes an empty
        // string.
        battery = data[3] & 0xff;
        // trim() also removes the zero bytes a fixed-size name field is padded with.
        name = new String(Arrays.copyOfRange(data, 4, data.length), StandardCharsets.US_ASCII).trim();
    }
}
