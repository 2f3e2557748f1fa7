/*
 * Holds the fixed identifiers and bytes a connected session needs. These are the vendor service
 * and characteristic that carry challenge, token, commands and replies, and the Device Information
 * characteristics whose readings are stored in MTConnectionHandler.systeminfos under the string
 * keys at the bottom. They also cover the characteristics of the two firmware-update paths, the
 * CCCD, and the command prefixes that updateByOTA and updateConnectable complete before sending.
 * Everything is static, so all code in the process sees one copy. The one mutable field,
 * sKeyDataBytes, starts as the V2 key and is reassigned by GattCallback after a firmware revision
 * read, so it holds whichever key the most recent such read chose.
 */
package com.melrelix.beaconplus.sdk.constants;

import java.util.UUID;

/**
 * GATT UUIDs, keys and fixed command prefixes used while connected to a beacon. The vendor
 * UUIDs and the keys are plain made-up values shared with the stand-in beacon; the system-info
 * UUIDs are the standard Device Information Service ones.
 */
public class Constants {

    // Vendor communication service. Its one characteristic is read for the encrypted challenge,
    // written with the token and the encrypted commands, and notifies the encrypted replies.
    public static final UUID COMMUI_SERVICE_UUID = UUID.fromString("6e4a1000-5b0c-4c2f-9a51-3d7e2b9c0f10");
    /**
     * The same UUID is read, written and notified, so replies can only arrive once CCCD has been
     * written on this characteristic.
     */
    public static final UUID COMMUI_CHARACTER_UUID = UUID.fromString("6e4a1001-5b0c-4c2f-9a51-3d7e2b9c0f10");
    // Vendor characteristic that carries the commands and data of TeLinkOTAManager's update.
    public static final UUID OTA_CHARACTERISTIC_UUID = UUID.fromString("6e4a1002-5b0c-4c2f-9a51-3d7e2b9c0f10");

    // Device Information Service and the characteristics read from it.
    public static final UUID SYSINFO_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    /**
     * These six UUIDs pair by name with the six matching string keys further down, from
     * manufacturer to software.
     */
    public static final UUID MANUFACTURER_CHARACTER_UUID = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    public static final UUID MODLENUMBER_CHARACTER_UUID = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    public static final UUID SERIALNUMBER_CHARACTER_UUID = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    public static final UUID HARDWARE_CHARACTER_UUID = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_CHARACTER_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID SOFTWARE_CHARACTER_UUID = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");

    // Client Characteristic Configuration descriptor, written to turn notifications on.
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Service and characteristics of the two-step OTA used by SimplicityConnectOTAManager. The
    // control point takes 0x00 to start and 0x03 to finish an upload.
    public static final UUID SIMPLICITY_CONNECT_OTA_SERVICE_UUID = UUID.fromString("1d14d6ee-fd63-4fa1-bfa4-8f47b42119f0");
    public static final UUID SIMPLICITY_CONNECT_OTA_DATA_UUID = UUID.fromString("984227f3-34fc-4045-a5d0-2c581f81a153");
    public static final UUID SIMPLICITY_CONNECT_OTA_CONTROL_UUID = UUID.fromString("f7bf3564-fb6d-4e53-88a4-5e37e0326063");

    // AES-128 keys for the challenge and token. V1 serves the oldest firmware, V2 all others.
    public static final byte[] sKeyDataBytesV1 = {
            0x3a, 0x51, 0x0c, 0x7e, 0x19, 0x62, 0x4d, 0x28,
            0x0b, 0x73, 0x46, 0x15, 0x6f, 0x2c, 0x58, 0x31};
    /**
     * Also the starting value of sKeyDataBytes, so it is the key in effect until GattCallback has
     * read the firmware revision and made its choice.
     */
    public static final byte[] sKeyDataBytesV2 = {
            0x62, 0x1f, 0x4b, 0x08, 0x37, 0x7d, 0x25, 0x5e,
            0x13, 0x49, 0x6a, 0x02, 0x3c, 0x70, 0x1d, 0x54};
    // The key in use. GattCallback switches it to V1 or V2 once the firmware revision is read.
    public static byte[] sKeyDataBytes = sKeyDataBytesV2;

    // Payload of password command 19 that asks for a factory reset instead of a login. 0xFF
    // bytes cannot come from a typed password, so the beacon can tell the two apart.
    public static final byte[] RESETPASSWORD = {
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    // Command frame prefix [0x01, length, command 0x1E, 0x01 = enter OTA mode]. updateByOTA pads
    // it with 12 random bytes to one 16-byte block. No reply comes: the beacon drops the link and
    // restarts into its updater.
    public static final byte[] OTA = {0x01, 0x02, 0x1E, 0x01};
    // Command frame prefix [0x01, length, command 0x15]. updateConnectable fills bytes 3..14 with
    // six (slot, mode) pairs, so the length counts the command and those 12 bytes.
    public static final byte[] SET_CONNECTABLE = {0x01, 0x0D, 0x15};

    // Keys into MTConnectionHandler.systeminfos.
    public static final String manufacturer = "manufacturer";
    /**
     * Each string is the literal map key, so changing one changes what any reader of systeminfos
     * looks up; the spellings stay as they are.
     */
    public static final String modlenumber = "modlenumber";
    public static final String serialnumber = "serialnumber";
    public static final String hardware = "hardware";
    public static final String firmware = "firmware";
    public static final String software = "software";
    /**
     * Unlike the six keys before it, no Device Information characteristic above pairs with this
     * key.
     */
    public static final String deviceName = "deviceName";

    // Software revision of beacons that update through OTA_CHARACTERISTIC_UUID.
    public static final String software_telink = "OTA-TL";
}
