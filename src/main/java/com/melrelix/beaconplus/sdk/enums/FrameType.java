/*
 * Labels advertising frame kinds, and getValue returns the label, which is meant only for logs.
 * FrameUtils owns the numeric codes, so adding a kind needs both a constant here and its code
 * there.
 */
package com.melrelix.beaconplus.sdk.enums;

/**
 * Kinds of advertising frame a slot can carry. The numeric frame-type codes live only in
 * FrameUtils (frameTypeOf / codeOf), so this enum holds just a readable label for logs.
 */
public enum FrameType {
    FrameUID("UID"),
    FrameURL("URL"),
    FrameTLM("TLM"),
    FrameiBeacon("iBeacon"),
    FrameHTSensor("HTSensor"),
    FrameAccSensor("AccSensor"),
    FrameLightSensor("LightSensor"),
    FrameForceSensor("ForceSensor"),
    FramePIRSensor("PIRSensor"),
    FramePhotoresistance("Photoresistance"),
    FrameTVOCSensor("TVOCSensor"),
    FrameTempSensor("TempSensor"),
    FrameSixAxis("SixAxis"),
    FrameMAG("MAG"),
    FrameAP("AP"),
    FrameVibration("Vibration"),
    FrameLineBeacon("LineBeacon"),
    FrameTamperProof("TamperProof"),
    FrameAltBeacon("AltBeacon"),
    FrameLeakage("Leakage"),
    FrameGInfo("GInfo"),
    FrameAutoclaveCycles("AutoclaveCycles"),
    FrameDeviceInfo("DeviceInfo"),
    FrameInfo("Info"),
    // An empty slot.
    FrameNone("None"),
    // A code FrameUtils does not know, or a type the beacon does not list as supported.
    FrameUnknown("Unknown");

    /**
     * A readable label fixed per constant, for example "iBeacon" for FrameiBeacon; it does not
     * have to equal the constant's name.
     */
    private final String value;

    FrameType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
