/*
 * Turns an info advertisement, given as a hex scan-record string, into a battery voltage plus
 * major and minor identifiers, and matches two info frames by those identifiers.
 * updateValueWithData lets the superclass handle the record first, then tags the frame type and
 * reads fixed windows of hex characters. isaSameFrame only compares frames whose types are equal,
 * and it compares whichever identifiers both sides actually hold.
 */
package com.melrelix.beaconplus.sdk.frames;

import android.text.TextUtils;

import com.melrelix.beaconplus.sdk.enums.FrameType;

/**
 * {@br Description:} Info Frame.
 */

public class InfoFrame extends MinewFrame {

    private int batteryVoltage;
    /**
     * Major and minor start as empty strings, and isaSameFrame treats an empty value as "not
     * known".
     */
    private String major = "";
    private String minor = "";
    private String name = "";

    public int getBatteryVoltage() {
        return batteryVoltage;
    }

    public String getMajor() {
        return major;
    }

    public String getMinor() {
        return minor;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean isaSameFrame(MinewFrame frame) {
        if (frame != null && frame.getFrameType() != null && this.getFrameType() != null) {
            if (frame.getFrameType() == this.getFrameType()) {

                // Equal frame types are taken to mean that the other frame is an InfoFrame.
                InfoFrame other = (InfoFrame) frame;

                if (!TextUtils.isEmpty(major) && !TextUtils.isEmpty(other.getMajor()) &&
                        !TextUtils.isEmpty(minor) && !TextUtils.isEmpty(other.getMinor())) {
                    return major.equals(other.getMajor()) && minor.equals(other.getMinor());
                } else if (!TextUtils.isEmpty(major) && !TextUtils.isEmpty(other.getMajor())) {
                    return major.equals(other.getMajor());
                } else if (!TextUtils.isEmpty(minor) && !TextUtils.isEmpty(other.getMinor())) {
                    return minor.equals(other.getMinor());
                } else return false;

            } else return false;

        } else return false;
    }

    public void setBatteryVoltage(int batteryVoltage) {
        this.batteryVoltage = batteryVoltage;
    }

    public void setMajor(String major) {
        this.major = major;
    }

    public void setMinor(String minor) {
        this.minor = minor;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void updateValueWithData(String scanRecord) {
        super.updateValueWithData(scanRecord);
        this.setFrameType(FrameType.FrameInfo);
        // Hex characters 4–7 are two bytes read as one unsigned number; for example "0BB8" gives
        // 3000.
        if (scanRecord.length() >= 8) {
            batteryVoltage = Integer.parseInt(scanRecord.substring(4, 8), 16);
        }
        // Major comes from hex characters 8–11 and minor from 12–15, stored as decimal text (for
        // example "0001" becomes "1"). They are parsed only when the record has at least 28
        // characters; otherwise earlier values stay.
        if (scanRecord.length() >= 28) {
            major = "" + Integer.parseInt(scanRecord.substring(8, 12), 16);
            minor = "" + Integer.parseInt(scanRecord.substring(12, 16), 16);
        }
    }
}
