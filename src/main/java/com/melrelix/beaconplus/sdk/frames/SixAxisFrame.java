/*
 * Decodes accelerometer and gyroscope readings from six-axis advertisement hex strings, and copies
 * slot radio settings from connection data. updateValueWithData runs the superclass parse, sets
 * the frame type and hands the whole record to parseAxisData. That method reads byte pairs as
 * fixed-point numbers, and a version byte in the record selects how the gyroscope pairs are
 * encoded. A reading whose integer part is -128 is treated as unavailable, and all three axes of
 * that sensor are set to Double.MIN_VALUE.
 */
package com.melrelix.beaconplus.sdk.frames;

import android.text.TextUtils;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

/**
 * {@br Description:} SixAxis Frame.
 */

public class SixAxisFrame extends MinewFrame {

    /**
     * Version
     */
    private String version = "15";

    /**
     * Accelerometer Axis X （unit: g）
     */
    private double a_XAxis;
    private double a_YAxis;
    private double a_ZAxis;

    /**
     * Gyroscope Axis X （unit: degree/s）
     */
    private double d_XAxis;
    private double d_YAxis;
    private double d_ZAxis;

    public String getVersion() {
        return version;
    }

    /**
     * Get the Accelerometer Axis X
     *
     * @return A axis x
     */
    public double getA_XAxis() {
        return a_XAxis;
    }

    /**
     * Get the Accelerometer Axis Y
     *
     * @return A axis y
     */
    public double getA_YAxis() {
        return a_YAxis;
    }

    /**
     * Get the Accelerometer Axis Z
     *
     * @return A axis z
     */
    public double getA_ZAxis() {
        return a_ZAxis;
    }

    /**
     * Get the Gyroscope Axis X
     *
     * @return D axis x
     */
    public double getD_XAxis() {
        return d_XAxis;
    }

    /**
     * Get the Gyroscope Axis Y
     *
     * @return D axis y
     */
    public double getD_YAxis() {
        return d_YAxis;
    }

    /**
     * Get the Gyroscope Axis Z
     *
     * @return D axis z
     */
    public double getD_ZAxis() {
        return d_ZAxis;
    }

    public void setA_XAxis(double a_XAxis) {
        this.a_XAxis = a_XAxis;
    }

    public void setA_YAxis(double a_YAxis) {
        this.a_YAxis = a_YAxis;
    }

    public void setA_ZAxis(double a_ZAxis) {
        this.a_ZAxis = a_ZAxis;
    }

    public void setD_XAxis(double d_XAxis) {
        this.d_XAxis = d_XAxis;
    }

    public void setD_YAxis(double d_YAxis) {
        this.d_YAxis = d_YAxis;
    }

    public void setD_ZAxis(double d_ZAxis) {
        this.d_ZAxis = d_ZAxis;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public void updateConnectionValue(byte[][] data){
        this.setFrameType(FrameType.FrameSixAxis);
        byte[] txPI = data[0];
        byte[] txAD = data[1];
        byte[] slotAdvPeriod = data[2];
        this.radiotxPower = txPI[0];
        this.advtxPower = txAD[0];
        this.advInterval = Tools.toInt(slotAdvPeriod);

    }

    /**
     * Parse the Axis data
     * @param frameData frame data
     */
    private void parseAxisData(String frameData) {
        // At least 16 bytes are needed because indices up to 15 are read; if the data is shorter,
        // the method returns early and the previous readings stay.
        byte[] data = Tools.hexStringToByte(frameData);
        if (data == null || data.length < 16 || frameData.length() < 8) {
            return;
        }
        // Each value is a signed integer byte plus an unsigned fraction byte over 256; for example
        // 0xFF, 0x80 gives -1 + 128/256 = -0.5.
        a_XAxis = data[4] + (data[5] & 0xff) / 256f;
        a_YAxis = data[6] + (data[7] & 0xff) / 256f;
        a_ZAxis = data[8] + (data[9] & 0xff) / 256f;
        // The int cast truncates toward zero, so this fires only when the integer byte is 0x80 and
        // the fraction byte is 0; for example -128 + 128/256 = -127.5 casts to -127.
        if ((int) a_XAxis == -128 || (int) a_YAxis == -128 || (int) a_ZAxis == -128) {
            a_XAxis = Double.MIN_VALUE;
            a_YAxis = Double.MIN_VALUE;
            a_ZAxis = Double.MIN_VALUE;
        }
        // Hex characters 6–7 are byte 3 of the record, kept as two-character text such as "23" or
        // "15".
        version = frameData.substring(6, 8);
        if(TextUtils.isEmpty(version)) {
           version = "15";
        }

        // Version "23" divides the result of Tools.twoBytesToInt2ForSixAxis by 100, so a result of
        // 1234 gives 12.34. Version "15" uses the same fixed-point form as the accelerometer. Any
        // other version leaves the gyroscope values as they were.
        switch (version) {
            case "23":
                d_XAxis = Tools.twoBytesToInt2ForSixAxis(new byte[]{data[10], data[11]}) / 100.0;
                d_YAxis = Tools.twoBytesToInt2ForSixAxis(new byte[]{data[12], data[13]}) / 100.0;
                d_ZAxis = Tools.twoBytesToInt2ForSixAxis(new byte[]{data[14], data[15]}) / 100.0;
                break;
            case "15":
                d_XAxis = data[10] + (data[11] & 0xff) / 256f;
                d_YAxis = data[12] + (data[13] & 0xff) / 256f;
                d_ZAxis = data[14] + (data[15] & 0xff) / 256f;
                break;
        }

        if ((int) d_XAxis == -128 || (int) d_YAxis == -128 || (int) d_ZAxis == -128) {
            d_XAxis = Double.MIN_VALUE;
            d_YAxis = Double.MIN_VALUE;
            d_ZAxis = Double.MIN_VALUE;
        }
    }

    @Override
    public void updateValueWithData(String scanRecord) {
        super.updateValueWithData(scanRecord);
        this.setFrameType(FrameType.FrameSixAxis);
        // The full record is passed in, so the byte offsets in parseAxisData count from the start
        // of the record.
        parseAxisData(scanRecord);

    }
}
