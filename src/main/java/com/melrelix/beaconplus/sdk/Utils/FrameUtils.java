/*
 * Converts between frame types and their one-byte codes using two tables that the static block
 * fills together. Also builds the slot-data values and plaintext command frames that the
 * connection code writes. Beacon and URL data go through splitPackets, which cuts them into chunks
 * of up to 18 bytes, each prefixed with the frame code and an index/total byte. UID, dynamic and
 * device-info slots fit in a single write. The command builders wrap their payloads with
 * Tools.getWriteData, so each returns one frame that is a multiple of 16 bytes.
 */
package com.melrelix.beaconplus.sdk.Utils;

import com.melrelix.beaconplus.sdk.enums.FrameType;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Frame-type codes, ADV_SLOT_DATA values and the few plaintext commands that are not built with
 * Tools.getWriteData at the call site.
 *
 * ADV_SLOT_DATA as read: [frame code, tx power, data...]. A single write uses the same layout
 * with byte 1 = 0 (the tx power itself goes to ADV_TX_POWER before the slot data).
 *
 * Data too long for one write (20 bytes, the default ATT MTU of 23 minus 3) is sent as a series
 * of packets, each [frame code, (index << 4) | total, chunk of at most 18 bytes...], index
 * counting from 0. A non-zero low nibble in byte 1 is what tells a packet apart from a single
 * write. The device joins the chunks in index order and stores
 * [frame code, its tx power, joined chunks...] as the slot value.
 */
public class FrameUtils {

    /**
     * The 20-byte write less the 2 header bytes.
     */
    private static final int MAX_CHUNK = 18;

    /**
     * Keys are unsigned values 0..255, which is why frameTypeOf masks its input. Without the mask,
     * a signed byte such as (byte) 0xA0 arrives as -96 and would miss.
     */
    private static final Map<Integer, FrameType> TYPES = new HashMap<>();
    /**
     * The reverse of TYPES. add fills both maps in one call, so they stay inverse.
     */
    private static final Map<FrameType, Byte> CODES = new EnumMap<>(FrameType.class);

    static {
        // One table for the whole SDK: slot data byte 0, and byte 2 of the 0xFFE1 service data.
        add(0x00, FrameType.FrameUID);
        add(0x10, FrameType.FrameURL);
        add(0x20, FrameType.FrameTLM);
        add(0xA0, FrameType.FrameiBeacon);
        add(0xA1, FrameType.FrameHTSensor);
        add(0xA2, FrameType.FrameAccSensor);
        add(0xA3, FrameType.FrameLightSensor);
        add(0xA4, FrameType.FrameForceSensor);
        add(0xA5, FrameType.FramePIRSensor);
        add(0xA6, FrameType.FramePhotoresistance);
        add(0xA7, FrameType.FrameTVOCSensor);
        add(0xA8, FrameType.FrameTempSensor);
        add(0xA9, FrameType.FrameSixAxis);
        add(0xAA, FrameType.FrameMAG);
        add(0xAB, FrameType.FrameAP);
        add(0xAC, FrameType.FrameVibration);
        add(0xAD, FrameType.FrameLineBeacon);
        add(0xAE, FrameType.FrameTamperProof);
        add(0xAF, FrameType.FrameAltBeacon);
        add(0xB0, FrameType.FrameLeakage);
        add(0xB1, FrameType.FrameGInfo);
        add(0xB2, FrameType.FrameAutoclaveCycles);
        add(0xB3, FrameType.FrameDeviceInfo);
        add(0xB4, FrameType.FrameInfo);
        // 0xFF marks an empty slot. codeOf also returns 0xFF for any type missing from the table.
        add(0xFF, FrameType.FrameNone);
    }

    private static void add(int code, FrameType type) {
        TYPES.put(code, type);
        CODES.put(type, (byte) code);
    }

    /**
     * The frame type for a code (only the low 8 bits count); FrameUnknown for codes not in the
     * table.
     */
    public static FrameType frameTypeOf(int code) {
        // For example, advSlotData[0] = (byte) 0xA0 arrives as -96; & 0xFF turns it into 160 =
        // 0xA0, which maps to FrameiBeacon.
        FrameType type = TYPES.get(code & 0xFF);
        return type == null ? FrameType.FrameUnknown : type;
    }

    /**
     * The code for a frame type. FrameUnknown has no code of its own and gives 0xFF, the empty
     * slot.
     */
    public static byte codeOf(FrameType type) {
        Byte code = CODES.get(type);
        return code == null ? (byte) 0xFF : code;
    }

    /**
     * The type a slot carries, from byte 0 of its ADV_SLOT_DATA value. A missing read gives
     * FrameUnknown.
     */
    public static FrameType getConnectedFrameType(byte[] advSlotData) {
        if (advSlotData == null || advSlotData.length == 0) {
            return FrameType.FrameUnknown;
        }
        return frameTypeOf(advSlotData[0]);
    }

    /**
     * iBeacon slot: uuid (16 B), major (2 B), minor (2 B), measured power (1 B), as packets.
     */
    public static byte[][] buildNewiBeaconSlotData(String uuid, int major, int minor, int advTxPower) {
        // 16 + 2 + 2 + 1 = 21 bytes is more than 18, so the result is two packets: [0xA0, 0x02, 18
        // bytes] and [0xA0, 0x12, 3 bytes].
        return splitPackets(beaconData(uuid, major, minor, advTxPower), codeOf(FrameType.FrameiBeacon));
    }

    /**
     * AltBeacon slot: beacon id as uuid (16 B), major (2 B), minor (2 B), then the reference
     * power (1 B), as packets.
     */
    public static byte[][] buildNewAltBeaconSlotData(String uuid, int major, int minor, int advTxPower) {
        return splitPackets(beaconData(uuid, major, minor, advTxPower), codeOf(FrameType.FrameAltBeacon));
    }

    private static byte[] beaconData(String uuid, int major, int minor, int txPower) {
        // Removing the dashes turns a 36-character UUID into 32 hex digits, which is 16 bytes.
        byte[] uuidBytes = Tools.hexStringToByte(uuid.replace("-", ""));
        // Only the low 16 bits of major and minor are kept, so values above 65535 wrap.
        byte[] ids = Tools.byteMerger(Tools.intToBytes2(major), Tools.intToBytes2(minor));
        // txPower is cast to one byte as two's complement, so -59 is stored as 0xC5.
        return Tools.byteMerger(Tools.byteMerger(uuidBytes, ids), new byte[]{(byte) txPower});
    }

    /**
     * UID slot in one write: [0x00, 0, namespace (10 B), instance (6 B)].
     */
    public static byte[] buildNewUidSlotData(String namespaceId, String instanceId) {
        // 20 + 12 hex digits make 16 bytes, which are the lengths checkNamespaceId and
        // checkInstanceId accept. With the 2-byte header the write is 18 bytes, inside one 20-byte
        // write.
        byte[] ids = Tools.hexStringToByte(namespaceId + instanceId);
        return Tools.byteMerger(new byte[]{codeOf(FrameType.FrameUID), 0}, ids);
    }

    /**
     * The encoded URL, scheme byte first; buildMultiPackageSlotData turns it into packets.
     */
    public static byte[] buildNewUrlSlotData(String url) {
        return URLEncodeDecoder.encodeUri(url);
    }

    /**
     * Appends the terminator to input (0xFF ends a URL) and splits the result into packets.
     */
    public static byte[][] buildMultiPackageSlotData(byte[] input, byte frameCode, byte terminator) {
        return splitPackets(Tools.byteMerger(input, new byte[]{terminator}), frameCode);
    }

    private static byte[][] splitPackets(byte[] data, byte frameCode) {
        // Ceiling division, so 21 bytes give 2 packets and empty data gives none. The total sits
        // in the low nibble and the index in the high nibble, so the layout holds at most 15
        // packets (270 bytes).
        int total = (data.length + MAX_CHUNK - 1) / MAX_CHUNK;
        byte[][] packets = new byte[total][];
        for (int i = 0; i < total; i++) {
            int start = i * MAX_CHUNK;
            // Only the last chunk can be shorter, and packets are not padded.
            int length = Math.min(MAX_CHUNK, data.length - start);
            byte[] packet = new byte[2 + length];
            packet[0] = frameCode;
            packet[1] = (byte) ((i << 4) | total);
            System.arraycopy(data, start, packet, 2, length);
            packets[i] = packet;
        }
        return packets;
    }

    /**
     * Sensor, TLM and line-beacon slots carry no settable data: [code, 0].
     */
    public static byte[] buildNewDynamicSlotData(FrameType type) {
        // A type missing from the code table produces [0xFF, 0].
        return new byte[]{codeOf(type), 0};
    }

    /**
     * [0xB3, 0].
     */
    public static byte[] buildNewDeviceInfoSlotData() {
        return new byte[]{codeOf(FrameType.FrameDeviceInfo), 0};
    }

    /**
     * 10 bytes as 20 hex digits.
     */
    public static boolean checkNamespaceId(String namespaceId) {
        // matches requires the whole string to match. null gives false instead of throwing.
        return namespaceId != null && namespaceId.matches("[0-9a-fA-F]{20}");
    }

    /**
     * 6 bytes as 12 hex digits.
     */
    public static boolean checkInstanceId(String instanceId) {
        return instanceId != null && instanceId.matches("[0-9a-fA-F]{12}");
    }

    /**
     * Command 41 read requests: sub-code 1 asks for hwid + vendor key, sub-code 3 for the lot
     * key. The replies carry the same sub-codes.
     */
    public static byte[][] readlineBeaconSlotData() {
        // Two separate 16-byte frames, each using 3 of its bytes. The caller writes them in turn
        // and tells the replies apart by sub-code.
        return new byte[][]{
                Tools.getWriteData((byte) 41, new byte[]{1}),
                Tools.getWriteData((byte) 41, new byte[]{3})
        };
    }

    /**
     * Command 58: the phone's current offset from UTC in seconds (daylight saving included),
     * 4 bytes big-endian signed, so the sensors' local alarm times line up with the phone.
     */
    public static byte[] setTimeZone() {
        // The offset at the current instant, so daylight saving is counted. For example, UTC+8
        // gives 28800, sent as 00 00 70 80, and UTC-5 gives -18000, sent as FF FF B9 B0.
        int offsetSeconds = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
        return Tools.getWriteData((byte) 58, Tools.intToBytes(offsetSeconds));
    }

    /**
     * Command 59: alarm period 1. See alarmTime for the payload.
     */
    public static byte[] setVibrationTime1(String startTime, String endTime, int period) {
        return alarmTime((byte) 59, startTime, endTime, period);
    }

    /**
     * Command 61: alarm period 2.
     */
    public static byte[] setVibrationTime2(String startTime, String endTime, int period) {
        return alarmTime((byte) 61, startTime, endTime, period);
    }

    /**
     * Command 63: alarm period 3.
     */
    public static byte[] setVibrationTime3(String startTime, String endTime, int period) {
        return alarmTime((byte) 63, startTime, endTime, period);
    }

    /**
     * Payload [period / switch byte, start (4 B), end (4 B)], times in seconds since midnight,
     * big-endian. This is the layout the 0x3C / 0x3E / 0x40 query replies carry, so a value
     * written here reads back unchanged.
     */
    private static byte[] alarmTime(byte cmd, String startTime, String endTime, int period) {
        // For example, "08:30" to "17:00" with period 1 gives [0x01, 00 00 77 88, 00 00 EF 10].
        // That 9-byte payload uses 12 bytes, so the frame is padded to 16.
        byte[] times = Tools.byteMerger(Tools.intToBytes(secondsOfDay(startTime)),
                Tools.intToBytes(secondsOfDay(endTime)));
        // Only the low 8 bits of period are kept.
        return Tools.getWriteData(cmd, Tools.byteMerger(new byte[]{(byte) period}, times));
    }

    /**
     * "HH:mm" → seconds since midnight, e.g. "08:30" → 30600.
     */
    private static int secondsOfDay(String time) {
        // Any seconds field is ignored, so "08:30:15" also gives 30600. A string without a colon
        // throws ArrayIndexOutOfBoundsException, and non-digits throw NumberFormatException.
        String[] parts = time.trim().split(":");
        return Integer.parseInt(parts[0].trim()) * 3600 + Integer.parseInt(parts[1].trim()) * 60;
    }
}
