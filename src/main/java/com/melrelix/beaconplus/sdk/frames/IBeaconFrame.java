/*
 * Holds an iBeacon's proximity UUID, major, minor and measured power, filled from a connection
 * read (row 3 of the slot data) or a scan record. Neither path sets battery. checkWriteData tests
 * the values given through the setters before a write. txPower has no setter and only ever
 * reflects the last read.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

import java.util.Arrays;

/**
 * {@br Description:} iBeacon Frame.
 *
 * Advertisement, manufacturer data (byte offsets count the 2 company-id bytes): 0-1 company id
 * 0x004C as on air "4C 00", 2-3 "02 15", 4-19 proximity UUID (kept in the 8-4-4-4-12 form), 20-21
 * major, 22-23 minor (unsigned big-endian), 24 measured power at 1 m in dBm (signed). The format
 * has no battery, so getBattery stays -1.
 */

public class IBeaconFrame extends MinewFrame {

    private String uuid = "";
    private int major;
    private int minor;
    private int txPower;

    /**
     * A UUID of 32 hex digits (dashes ignored) and major and minor that fit 16 bits.
     */
    @Override
    public boolean checkWriteData() {
        // Dashes are removed before matching, so the dashed and the bare 32-digit forms both pass;
        // a null UUID returns false rather than throwing.
        if (uuid == null || !uuid.replace("-", "").matches("[0-9a-fA-F]{32}")) {
            return false;
        }
        // Each field goes out as two bytes, so 0..65535 is the whole allowed range; 70000 or -1
        // fails.
        return major >= 0 && major <= 0xFFFF && minor >= 0 && minor <= 0xFFFF;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getTxPower() {
        return txPower;
    }

    public String getUuid() {
        return uuid;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public void updateConnectionValue(byte[][] data) {
        super.updateConnectionValue(data);
        this.setFrameType(FrameType.FrameiBeacon);
        // Row 3: [code, tx power, uuid (16 B), major, minor (2 B each, big-endian), power (1 B)].
        byte[] row = data[3];
        // Row bytes 2..17 hold the UUID; the end index 18 of copyOfRange is exclusive.
        uuid = formatUuid(Tools.bytesToHexString(Arrays.copyOfRange(row, 2, 18)));
        // Both bytes are masked before combining, so 0xFF 0xFF gives 65535, not -1.
        major = ((row[18] & 0xff) << 8) | (row[19] & 0xff);
        minor = ((row[20] & 0xff) << 8) | (row[21] & 0xff);
        // Left signed because measured power is negative dBm: 0xC5 reads as -59.
        txPower = row[22];
    }

    @Override
    public void updateValueWithData(String scanRecord) {
        super.updateValueWithData(scanRecord);
        this.setFrameType(FrameType.FrameiBeacon);
        byte[] data = Tools.hexStringToByte(scanRecord);
        // A record shorter than the layout keeps the previous values.
        if (data == null || data.length < 25) {
            return;
        }
        // Hex characters 8..39 are bytes 4..19, read from the string so no re-encoding is needed.
        uuid = formatUuid(scanRecord.substring(8, 40));
        major = ((data[20] & 0xff) << 8) | (data[21] & 0xff);
        minor = ((data[22] & 0xff) << 8) | (data[23] & 0xff);
        // Byte 24 is the last one used, which is why 25 bytes are enough for this format.
        txPower = data[24];
    }
}
