/*
 * Holds an Eddystone UID namespace id and instance id, filled either from a scan-record hex string
 * or from connection slot data. Before a write, checkWriteData validates the ids; getMap exposes
 * them in a fixed order; isaSameFrame matches frames only when both ids are equal. Both parsers
 * also store the slot's tx settings or the advertised tx power.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.FrameUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * {@br Description:} Eddystone UID Frame.
 */

public class UidFrame extends MinewFrame {

    private String namespaceId = "";
    private String instanceId = "";
    private int txPower;

    @Override
    public boolean checkWriteData() {
        // Both ids must be non-empty before the FrameUtils format checks run; the
        // non-short-circuit & evaluates both checks even when the first fails.
        if (this.namespaceId == null || "".equals(namespaceId) || namespaceId.length() == 0) {
            return false;
        }
        if (this.instanceId == null || "".equals(instanceId) || instanceId.length() == 0) {
            return false;
        }

        return FrameUtils.checkNamespaceId(namespaceId) & FrameUtils.checkInstanceId(instanceId);

    }

    public String getInstanceId() {
        return instanceId;
    }

    @Override
    public HashMap<String, String> getMap() {
        // LinkedHashMap keeps "NameSpace ID" before "Instance ID" when iterated, even though the
        // declared return type is HashMap.
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("NameSpace ID", namespaceId);
        map.put("Instance ID", instanceId);
        return map;
    }

    public String getNamespaceId() {
        return namespaceId;
    }

    public int getTxPower() {
        return txPower;
    }

    @Override
    public boolean isaSameFrame(MinewFrame frame) {
        if (frame != null && frame.getFrameType() != null && this.getFrameType() != null) {
            if (frame.getFrameType() == this.getFrameType()) {
                UidFrame other = (UidFrame) frame;
                // If any of the four ids is null the result is false; otherwise both the namespace
                // and the instance must be equal.
                return (namespaceId != null && other.getNamespaceId() != null && instanceId != null && other.getInstanceId() != null) &&
                        (namespaceId.equals(other.getNamespaceId()) && instanceId.equals(other.getInstanceId()));
            } else return false;
        } else return false;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public void setNamespaceId(String namespaceId) {
        this.namespaceId = namespaceId;
    }

    public void setTxPower(int txPower) {
        this.txPower = txPower;
    }

    @Override
    public void updateConnectionValue(byte[][] data) {
        this.setFrameType(FrameType.FrameUID);
        byte[] txPI = data[0];
        byte[] txAD = data[1];
        byte[] slotAdvPeriod = data[2];
        byte[] frameData= data[3];
        this.radiotxPower = txPI[0];
        this.advtxPower = txAD[0];
        this.advInterval = Tools.toInt(slotAdvPeriod);

        // The first two bytes of the slot data are skipped. Of the hex that follows, characters
        // 0–19 form the 10-byte namespace and characters 20–31 the 6-byte instance, so at least 16
        // bytes must follow the skipped pair or substring throws.
        String idsHex = Tools.bytesToHexString(Arrays.copyOfRange(frameData,2 , frameData.length));
        this.namespaceId = idsHex.substring(0, 20);
        this.instanceId = idsHex.substring(20, 32);


    }

    @Override
    public void updateValueWithData(String scanRecord) {
        super.updateValueWithData(scanRecord);
        this.setFrameType(FrameType.FrameUID);
        byte[] rawDataBytes = Tools.hexStringToByte(scanRecord);
        if (rawDataBytes != null && rawDataBytes.length > 3) {
            // Byte 3 is read as a signed tx power; for example 0xEE gives -18.
            txPower = rawDataBytes[3];
        }
        // The namespace is hex characters 8–27 (bytes 4–13) and the instance is characters 28–39
        // (bytes 14–19); records shorter than 40 characters keep the previous ids.
        if (scanRecord.length() >= 40) {
            namespaceId = scanRecord.substring(8, 28);
            instanceId = scanRecord.substring(28, 40);
        }
    }
}
