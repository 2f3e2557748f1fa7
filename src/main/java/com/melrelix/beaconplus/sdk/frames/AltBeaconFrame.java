/*
 * Holds an AltBeacon's UUID, major, minor and reference power, filled either from a connection
 * read (row 3 of the slot data) or from a scan record. Battery comes only from the scan path.
 * checkWriteData tests the setter-supplied values before a write. txPower has no setter, so it
 * only ever holds what the last read gave.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

import java.util.Arrays;

/**
 * {@br Description:} AltBeacon Frame.
 *
 * Advertisement, manufacturer data (byte offsets count the 2 company-id bytes): 0-1 company id
 * 0x4D41 as on air "41 4D", 2-3 beacon code "BE AC", 4-23 beacon id: 4-19 UUID (kept in the
 * 8-4-4-4-12 form), 20-21 major, 22-23 minor (unsigned big-endian), 24 reference RSSI at 1 m in
 * dBm (signed), 25 the format's manufacturer-reserved byte, used here for the battery percent.
 */

public class AltBeaconFrame extends MinewFrame {

    private String uuid = "";
    private int major;
    private int minor;
    private int txPower;

    /**
     * A UUID of 32 hex digits (dashes ignored) and major and minor that fit 16 bits.
     */
    @Override
    public boolean checkWriteData() {
        // Dashes are dropped before matching, so both the 8-4-4-4-12 form and 32 bare hex digits
        // pass; a null UUID fails instead of throwing.
        if (uuid == null || !uuid.replace("-", "").matches("[0-9a-fA-F]{32}")) {
            return false;
        }
        // 0xFFFF is 65535, the largest two-byte unsigned value; -1 or 65536 would not fit the two
        // bytes each field takes.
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
        this.setFrameType(FrameType.FrameAltBeacon);
        // Row 3: [code, tx power, uuid (16 B), major, minor (2 B each, big-endian), power (1 B)].
        byte[] row = data[3];
        // Row bytes 2..17 are the 16 UUID bytes; copyOfRange's end index 18 is exclusive.
        uuid = formatUuid(Tools.bytesToHexString(Arrays.copyOfRange(row, 2, 18)));
        // Masking with 0xff stops sign extension, so 0x80 0x01 gives 32769 rather than a negative
        // number.
        major = ((row[18] & 0xff) << 8) | (row[19] & 0xff);
        minor = ((row[20] & 0xff) << 8) | (row[21] & 0xff);
        // Kept signed, since reference power is negative dBm: 0xC5 reads as -59.
        txPower = row[22];
    }

    @Override
    public void updateValueWithData(String scanRecord) {
        super.updateValueWithData(scanRecord);
        this.setFrameType(FrameType.FrameAltBeacon);
        byte[] data = Tools.hexStringToByte(scanRecord);
        // A record shorter than the layout keeps the previous values.
        if (data == null || data.length < 26) {
            return;
        }
        // Hex characters 8..39 are bytes 4..19, the UUID, taken from the string directly rather
        // than re-encoded from the bytes.
        uuid = formatUuid(scanRecord.substring(8, 40));
        major = ((data[20] & 0xff) << 8) | (data[21] & 0xff);
        minor = ((data[22] & 0xff) << 8) | (data[23] & 0xff);
        // Byte 24 sits right after the beacon id, and byte 25, the battery, is why this path needs
        // 26 bytes where iBeacon needs 25.
        txPower = data[24];
        battery = data[25] & 0xff;
    }
}
