/*
 * Holds the connected beacon's capabilities. The slot count and the supported frame types are
 * parsed from the CAPABILITIES value, and the version, connectable mode, password flag and trigger
 * list are set by the connection code. All fields are plain mutable state with no locking.
 */
package com.melrelix.beaconplus.sdk;

import com.melrelix.beaconplus.sdk.Utils.FrameUtils;
import com.melrelix.beaconplus.sdk.enums.Connectable;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.enums.TriggerType;
import com.melrelix.beaconplus.sdk.enums.Version;

import java.util.ArrayList;
import java.util.List;

/**
 * What the connected beacon can do, built by GattCallback when the CAPABILITIES read arrives.
 * supportTriggers starts empty and is filled afterwards from the command 28 reply.
 */
public class MTConnectionFeature {

    /**
     * Public and filled directly by whoever handles the trigger reply; an empty list means none
     * have been reported yet.
     */
    public ArrayList<TriggerType> supportTriggers = new ArrayList<>();

    private boolean passwordRequired;
    /**
     * Null until setConnectable is called.
     */
    private Connectable connectable;
    /**
     * Stays UNDEFIND until the connection code calls setVersion.
     */
    private Version version = Version.UNDEFIND;
    private int slotAtitude;
    private final List<FrameType> supportedSlots = new ArrayList<>();

    /**
     * Parses the raw CAPABILITIES value: byte 0 version, byte 1 the slot count, byte 2 reserved,
     * byte 3 flags (reserved), then one supported frame-type code a byte. A value too short to
     * hold the slot count leaves no slots.
     */
    public void setFeatureData(byte[] data) {
        // Reset before the checks, so a null or short value, or a second read, never leaves slots
        // from an earlier value.
        supportedSlots.clear();
        slotAtitude = 0;
        if (data == null || data.length < 2)
            return;
        slotAtitude = data[1] & 0xFF;
        // Example: {01, 03, 00, 00, A1, 00} gives a slot count of 3 and two entries,
        // frameTypeOf(0xA1) and then frameTypeOf(0x00). Every byte after the fourth is added
        // regardless of the slot count, so the list size can differ from it.
        for (int i = 4; i < data.length; i++) {
            supportedSlots.add(FrameUtils.frameTypeOf(data[i] & 0xFF));
        }
    }

    /**
     * The number of slots; slot indices run from 0 to this value minus 1.
     */
    public int getSlotAtitude() {
        return slotAtitude;
    }

    /**
     * The frame types the beacon lists as supported, in the order of the CAPABILITIES value.
     */
    public List<FrameType> getSupportedSlots() {
        // The live list, not a copy; a later setFeatureData clears and refills it under the
        // caller.
        return supportedSlots;
    }

    /**
     * Set at connection from the challenge's password flag.
     */
    public void setNeedPassword(boolean needPassword) {
        // Writes the same field as setPasswordRequired; whichever is called last wins.
        this.passwordRequired = needPassword;
    }

    public boolean isPasswordRequired() {
        return passwordRequired;
    }

    /**
     * Set when the password is changed or removed on a connected beacon.
     */
    public void setPasswordRequired(boolean passwordRequired) {
        this.passwordRequired = passwordRequired;
    }

    public Connectable getConnectable() {
        return connectable;
    }

    public void setConnectable(Connectable connectable) {
        this.connectable = connectable;
    }

    public Version getVersion() {
        return version;
    }

    public void setVersion(Version version) {
        this.version = version;
    }
}
