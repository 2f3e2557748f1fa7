/*
 * Represents an Eddystone URL frame. It decodes URL bytes through URLEncodeDecoder, either from a
 * scan record (after the tx power byte) or from connection slot data (up to an 0xFF end marker).
 * Before writing, checkWriteData confirms that the URL encodes into an allowed size. getUrlString
 * and isaSameFrame compare and return the URL with spaces removed.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.Utils.URLEncodeDecoder;
import com.melrelix.beaconplus.sdk.enums.FrameType;

import java.util.Arrays;
import java.util.HashMap;

/**
 * {@br Description:} Eddystone URL Frame.
 */

public class UrlFrame extends MinewFrame {

    private int txPower;
    /**
     * Starts null, and getUrlString gives null until it is set.
     */
    private String urlString;

    @Override
    public boolean checkWriteData() {
        if (this.urlString == null || "".equals(urlString) || urlString.length() == 0) {
            return false;
        }
        // A write is allowed only if the scheme encodes to a non-null value and the whole encoded
        // URL is between 2 and 18 bytes long.
        boolean isCompress = URLEncodeDecoder.encodeUriScheme(urlString) != null;
        byte[] resultData = URLEncodeDecoder.encodeUri(urlString);
        if (resultData == null) return false;
        return isCompress && (resultData.length < 19) && (resultData.length > 1);

    }

    @Override
    public HashMap<String, String> getMap() {
        // A single-entry map whose value is null until a URL has been set or decoded.
        HashMap<String, String> map = new HashMap<>();
        map.put("Url", urlString);
        return map;
    }

    public int getTxPower() {
        return txPower;
    }

    public String getUrlString() {
        // Trims the URL and then strips every space; for example " a b.com " becomes "ab.com".
        return urlString == null ? null : urlString.trim().replaceAll(" ", "");
    }

    @Override
    public boolean isaSameFrame(MinewFrame frame) {
        if (frame != null && frame.getFrameType() != null && this.getFrameType() != null) {
            if (frame.getFrameType() == this.getFrameType()) {
                UrlFrame other = (UrlFrame) frame;
                // The other side's URL comes from getUrlString and is already space-free, while
                // this side's URL is stripped inline.
                return urlString != null && other.getUrlString() != null && urlString.trim().replaceAll(" ", "").equals(other.getUrlString().trim().replace(" ",""));
            } else return false;
        } else return false;
    }

    public void setTxPower(int txPower) {
        this.txPower = txPower;
    }

    public void setUrlString(String urlString) {
        this.urlString = urlString;
    }

    @Override
    public void updateConnectionValue(byte[][] data) {


        this.setFrameType(FrameType.FrameURL);
        byte[] txPI = data[0];
        byte[] txAD = data[1];
        byte[] slotAdvPeriod = data[2];
        byte[] frameData= data[3];
        this.radiotxPower = txPI[0];
        this.advtxPower = txAD[0];
        this.advInterval = Tools.toInt(slotAdvPeriod);

        // The first two bytes of the slot data come before the URL and are dropped.
        byte[] rawDataBytes = Arrays.copyOfRange(frameData, 2, frameData.length);
        urlString = URLEncodeDecoder.decodeUrlFromUrlBytes(Arrays.copyOfRange(rawDataBytes, 0, rawDataBytes.length));
        int endPosition = -1;

        // 0xFF marks the end of the URL bytes
        for (int i = 0; i < rawDataBytes.length; i++) {
            // 0xFF reads as -1 because Java bytes are signed.
            if (rawDataBytes[i] == -1) {
                endPosition = i;
                break;
            }
        }
        // Without 0xFF the whole array is decoded; otherwise only the bytes before the marker are.
        // For example, [a, b, 0xFF, …] gives endPosition 2 and decodes a and b.
        if (endPosition == -1) {
            urlString = URLEncodeDecoder.decodeUrlFromUrlBytes(Arrays.copyOfRange(rawDataBytes, 0, rawDataBytes.length));
        } else {
            urlString = URLEncodeDecoder.decodeUrlFromUrlBytes(Arrays.copyOfRange(rawDataBytes, 0, endPosition));

        }
    }

    @Override
    public void updateValueWithData(String scanRecord) {
        super.updateValueWithData(scanRecord);
        this.setFrameType(FrameType.FrameURL);
        byte[] rawDataBytes = Tools.hexStringToByte(scanRecord);
        // Records shorter than 4 bytes return here, so the earlier URL and tx power stay
        // unchanged.
        if (rawDataBytes == null || rawDataBytes.length < 4) {
            return;
        }
        txPower = rawDataBytes[3];
        // The URL bytes start at byte 4, right after the signed tx power in byte 3.
        urlString = URLEncodeDecoder.decodeUrlFromUrlBytes(Arrays.copyOfRange(rawDataBytes, 4, rawDataBytes.length));

    }

}
