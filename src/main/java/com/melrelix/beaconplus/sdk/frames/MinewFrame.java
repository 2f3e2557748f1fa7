/*
 * Holds the state every frame shares and defines the two update paths that subclasses extend:
 * updateValueWithData for scanned advertisement hex, and updateConnectionValue for slot rows read
 * over GATT. Each subclass here calls the base method first, then sets its frame type and decodes
 * its own fields, writing the shared battery field when its layout has one. Equality, the write
 * check and the display map default here to type-only, always writable and empty; frames with
 * identities override them.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

import java.util.HashMap;

/**
 * {@br Description:} Base of every frame. It holds what all frames share: the frame type, the
 * slot it came from and that slot's advertising parameters. Used as is for an empty slot.
 *
 * On the scan path a frame is fed the hex of its advertisement (updateValueWithData); on the
 * connection path it is fed the slot rows read over GATT (updateConnectionValue). Each subclass
 * documents its own advertisement layout.
 */

public class MinewFrame {

    /**
     * Null until a subclass or the caller sets it.
     */
    private FrameType frameType;
    /**
     * The slot index and the broadcast rate change only through their setters; neither update path
     * writes them.
     */
    private int curSlot;
    private int broadcastRate;

    /**
     * Slot parameters read over GATT: radio tx power and advertised tx power in dBm (signed), and
     * the advertising interval in ms.
     */
    protected int radiotxPower;
    protected int advtxPower;
    protected int advInterval;

    /**
     * Battery level in percent as the advertisement states it; -1 while the frame's bytes carry
     * none (Eddystone and iBeacon frames never do).
     */
    protected int battery = -1;

    public FrameType getFrameType() {
        return frameType;
    }

    /**
     * Every subclass here calls this in both update methods, so a type set by a caller is replaced
     * on the next update.
     */
    public void setFrameType(FrameType frameType) {
        this.frameType = frameType;
    }

    public int getCurSlot() {
        return curSlot;
    }

    public void setCurSlot(int curSlot) {
        this.curSlot = curSlot;
    }

    public int getBroadcastRate() {
        return broadcastRate;
    }

    public void setBroadcastRate(int broadcastRate) {
        this.broadcastRate = broadcastRate;
    }

    public int getRadiotxPower() {
        return radiotxPower;
    }

    public int getAdvtxPower() {
        return advtxPower;
    }

    public int getAdvInterval() {
        return advInterval;
    }

    /**
     * A value set here is overwritten by the next updateConnectionValue, which reads the interval
     * from row 2.
     */
    public void setAdvInterval(int advInterval) {
        this.advInterval = advInterval;
    }

    public int getBattery() {
        return battery;
    }

    /**
     * Frames without an identity of their own are the same when their types match; frames with
     * ids (UID, URL, Info) override this.
     */
    public boolean isaSameFrame(MinewFrame frame) {
        // A frame whose type is still null never matches, not even another untyped frame: the
        // argument's type must be non-null, and the types are compared by identity.
        return frame != null && frame.getFrameType() != null && frame.getFrameType() == this.getFrameType();
    }

    /**
     * Parses the advertisement of this frame. The base frame carries no values of its own, so
     * there is nothing to read here; subclasses call it first and then read their layout.
     *
     * @param scanRecord hex of the service data including its 2-byte UUID (or of the
     *                   manufacturer data including its company id)
     */
    public void updateValueWithData(String scanRecord) {
    }

    /**
     * Reads the common slot parameters: row 0 radio tx power, row 1 advertised tx power (first
     * byte of each, signed) and row 2 the advertising interval. Row 3, the slot data, is left to
     * the subclasses that read it.
     */
    public void updateConnectionValue(byte[][] slotData) {
        // slotData needs at least three rows, and rows 0 and 1 need at least one byte, or the
        // array access throws. A byte widened to int keeps its sign, so 0xFC becomes -4 and 0x04
        // becomes 4.
        this.radiotxPower = slotData[0][0];
        this.advtxPower = slotData[1][0];
        this.advInterval = Tools.toInt(slotData[2]);
    }

    /**
     * 32 hex digits in the 8-4-4-4-12 UUID form.
     */
    static String formatUuid(String hex) {
        // Needs at least 32 characters or substring throws, and any extra characters are dropped.
        // For example, 0123456789ABCDEF0123456789ABCDEF becomes
        // 01234567-89AB-CDEF-0123-456789ABCDEF.
        return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-"
                + hex.substring(16, 20) + "-" + hex.substring(20, 32);
    }

    /**
     * Frames with nothing to configure are always writable; frames with ids override this.
     */
    public boolean checkWriteData() {
        return true;
    }

    /**
     * The frame's configurable values by label, for display; none on the base frame.
     */
    public HashMap<String, String> getMap() {
        // A new map is built on each call, so callers may fill it without changing the frame.
        return new HashMap<>();
    }
}
