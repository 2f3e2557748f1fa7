/*
 * Decodes a tamper-proof beacon's advertisement into a battery percent and a tamper status. It
 * sets the tamper-proof frame type on both update paths.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

/**
 * {@br Description:} Tamper Proof Frame.
 *
 * Advertisement, service data 0xFFE1 (byte offsets count the 2 UUID bytes): 0-1 UUID "E1 FF",
 * 2 frame code 0xAE, 3 battery percent, 4 tamper status: 0 intact, 1 tampered.
 */

public class TamperProofFrame extends MinewFrame {

    /**
     * Stays 0 until a record of at least five bytes arrives. After that it holds the last status
     * parsed, since short records leave it untouched.
     */
    private int tamperProofStatus;

    public int getTamperProofStatus() {
        return tamperProofStatus;
    }

    @Override
    public void updateConnectionValue(byte[][] data) {
        super.updateConnectionValue(data);
        this.setFrameType(FrameType.FrameTamperProof);
    }

    @Override
    public void updateValueWithData(String scanRecord) {
        super.updateValueWithData(scanRecord);
        this.setFrameType(FrameType.FrameTamperProof);
        byte[] data = Tools.hexStringToByte(scanRecord);
        // A record shorter than the layout keeps the previous values.
        if (data == null || data.length < 5) {
            return;
        }
        battery = data[3] & 0xff;
        // Masked to the range 0 to 255, so a byte of 0xFF is stored as 255, not -1.
        tamperProofStatus = data[4] & 0xff;
    }
}
