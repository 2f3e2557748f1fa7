/*
 * Builds the command 41 frames that set a connected beacon's line-beacon keys, and holds the
 * per-key callbacks and the per-frame-type model map that other handlers read and fill. Each
 * setter first stores its callback under a LineBeaconEnum key, then hands the framed bytes to
 * writeOperateCallback. The getters return the live maps, so changes made by callers are seen here
 * and the other way round.
 */
package com.melrelix.beaconplus.sdk;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.enums.LineBeaconEnum;
import com.melrelix.beaconplus.sdk.interfaces.MTCOperationCallback;
import com.melrelix.beaconplus.sdk.interfaces.MTWriteOperateCallback;
import com.melrelix.beaconplus.sdk.model.connection.LineBeaconModel;

import java.util.HashMap;
import java.util.Map;

/**
 * Line-beacon keys of the connected beacon. The command 41 replies are parsed elsewhere:
 * ConnectService fills the LineBeaconModel kept here, and MTConnectionHandler reports a write's
 * acknowledgement to the callback stored under its LineBeaconEnum.
 */
public class MTSlotHandler {

    /**
     * Receives every frame built here and performs the actual write.
     */
    private final MTWriteOperateCallback writeOperateCallback;
    /**
     * Holds one callback per key, so a second set call made before the first acknowledgement
     * replaces the first callback.
     */
    private final Map<LineBeaconEnum, MTCOperationCallback> callbacks = new HashMap<>();
    private final Map<FrameType, Object> slotFrameModelMap = new HashMap<>();

    public MTSlotHandler(MTWriteOperateCallback writeOperateCallback) {
        this.writeOperateCallback = writeOperateCallback;
        // Present from the start: the line-beacon read replies are stored into it directly.
        slotFrameModelMap.put(FrameType.FrameLineBeacon, new LineBeaconModel());
    }

    public Map<LineBeaconEnum, MTCOperationCallback> getCallbacks() {
        return callbacks;
    }

    public Map<FrameType, Object> getSlotFrameModelMap() {
        return slotFrameModelMap;
    }

    /**
     * Command 41, sub-code 0: hwid (10 hex digits, 5 bytes) then vendor key (8 hex digits,
     * 4 bytes). The acknowledgement (sub-code 0) goes to callback.
     */
    public void setLineBeaconHwidAndVendorKey(String hwid, String vendorKey, MTCOperationCallback callback) {
        // Stored before the write, so a reply that comes back at once finds it.
        callbacks.put(LineBeaconEnum.HWIDAndVendorKey, callback);
        // For example, hwid "0123456789" and vendorKey "AABBCCDD" give 5 + 4 = 9 bytes. With
        // sub-code 0 the payload is 10 bytes, so getWriteData uses 13 bytes and pads the frame to
        // 16.
        byte[] keys = Tools.byteMerger(Tools.hexStringToByte(hwid), Tools.hexStringToByte(vendorKey));
        writeOperateCallback.onWrite(Tools.getWriteData((byte) 41, Tools.byteMerger(new byte[]{0}, keys)));
    }

    /**
     * Command 41, sub-code 2: lot key (16 hex digits, 8 bytes). The acknowledgement (sub-code 2)
     * goes to callback.
     */
    public void setLineBeaconLotKey(String lotKey, MTCOperationCallback callback) {
        callbacks.put(LineBeaconEnum.LotKey, callback);
        // The payload is 1 + 8 = 9 bytes, which uses 12 bytes of the frame, so the frame is padded
        // to 16.
        writeOperateCallback.onWrite(Tools.getWriteData((byte) 41, Tools.byteMerger(new byte[]{2}, Tools.hexStringToByte(lotKey))));
    }
}
