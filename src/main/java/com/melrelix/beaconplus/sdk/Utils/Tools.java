/*
 * Stateless helpers for the byte layouts the SDK exchanges with beacons: hex conversion,
 * big-endian integer packing and unpacking, joining and reversing arrays, plaintext command
 * framing for the AES layer, random bytes, and the GATT cache refresh. The conversions come in
 * inverse pairs (intToBytes/bytesToInt, intToBytes2/bytesToInt2,
 * hexStringToByte/bytesToHexString), so a value written with one reads back unchanged with the
 * other. The only shared state is the one SecureRandom used by every caller.
 */
package com.melrelix.beaconplus.sdk.Utils;

import android.bluetooth.BluetoothGatt;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * Byte and hex helpers shared by the SDK. Every multi-byte integer here is big-endian; callers
 * that receive little-endian fields reverse them first (see MTConnectionHandler 0x47 / 0x48).
 */
public class Tools {

    /**
     * The index is the nibble value.
     */
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * "C3001A2B3C4D" → 6 bytes. Either letter case is accepted; null, an odd length or a non-hex
     * character gives null.
     */
    public static byte[] hexStringToByte(String hex) {
        if (hex == null || hex.length() % 2 != 0) {
            return null;
        }
        // An empty string gives an empty array, not null.
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            int high = hexValue(hex.charAt(2 * i));
            int low = hexValue(hex.charAt(2 * i + 1));
            if (high < 0 || low < 0) {
                return null;
            }
            // For example, 'C' and '3' give 12 << 4 | 3 = 0xC3.
            result[i] = (byte) ((high << 4) | low);
        }
        return result;
    }

    private static int hexValue(char c) {
        if (c >= '0' && c <= '9') return c - '0';
        if (c >= 'a' && c <= 'f') return c - 'a' + 10;
        if (c >= 'A' && c <= 'F') return c - 'A' + 10;
        return -1;
    }

    /**
     * Upper-case hex, two digits a byte, no separators. Null or empty input gives "".
     */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask removes sign extension. (byte) 0xC3 is -61, and -61 >> 4 is -4, which &
            // 0x0F turns into 0xC.
            chars[2 * i] = HEX[(bytes[i] >> 4) & 0x0F];
            chars[2 * i + 1] = HEX[bytes[i] & 0x0F];
        }
        return new String(chars);
    }

    /**
     * Random padding and token tails; SecureRandom because the token tail becomes half of the
     * session key.
     */
    public static byte[] ranDomBytes(int n) {
        byte[] bytes = new byte[n];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    /**
     * Returns a followed by b in a new array.
     */
    public static byte[] byteMerger(byte[] a, byte[] b) {
        // Neither argument may be null, because reading length throws NullPointerException.
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /**
     * Plaintext command frame: [0x01, 1 + payload length, cmd, payload...], zero-padded to a
     * multiple of 16 bytes (at least 16) so it fills whole AES blocks. Replies use the same layout.
     */
    public static byte[] getWriteData(byte cmd, byte[] payload) {
        // Byte 1 counts the command byte plus the payload. For example, a 9-byte payload uses 12
        // bytes and gives a 16-byte frame, a 14-byte payload uses 17 and gives 32, and an empty
        // payload gives 16.
        int used = 3 + payload.length;
        int size = Math.max(16, (used + 15) / 16 * 16);
        byte[] frame = new byte[size];
        frame[0] = 0x01;
        frame[1] = (byte) (1 + payload.length);
        frame[2] = cmd;
        System.arraycopy(payload, 0, frame, 3, payload.length);
        return frame;
    }

    /**
     * 4 bytes, big-endian.
     */
    public static byte[] intToBytes(int value) {
        // For example, 30600 becomes 00 00 77 88.
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    /**
     * The low 16 bits as 2 bytes, big-endian.
     */
    public static byte[] intToBytes2(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    /**
     * 4 bytes big-endian to a (signed) int; the inverse of intToBytes.
     */
    public static int bytesToInt(byte[] bytes) {
        // Each byte is masked before shifting. Without the mask, 0x88 would sign-extend and set
        // all the higher bits.
        return ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16)
                | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
    }

    /**
     * 2 bytes big-endian, unsigned (0..65535); the inverse of intToBytes2.
     */
    public static int bytesToInt2(byte[] bytes) {
        return ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF);
    }

    /**
     * 4 bytes big-endian, unsigned, so times past 2038 stay positive.
     */
    public static long bytesToLong(byte[] bytes) {
        // For example, FF FF FF FF gives 4294967295 instead of -1.
        return bytesToInt(bytes) & 0xFFFFFFFFL;
    }

    /**
     * Big-endian unsigned value of 1..4 bytes, e.g. the ADV_INTERVAL value. Null or empty gives 0,
     * which the caller treats as an empty slot.
     */
    public static int toInt(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return 0;
        }
        int value = 0;
        for (byte b : bytes) {
            // For example, {0x03, 0x20} gives 800. With more than 4 bytes, the earliest bytes are
            // shifted out.
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    /**
     * 2 bytes big-endian, the ADV_INTERVAL write format that toInt reads back.
     */
    public static byte[] toTwoByteArray(int value) {
        return intToBytes2(value);
    }

    /**
     * 2 bytes big-endian as a signed 16-bit value; the caller scales it (raw 1234 → 12.34).
     */
    public static int twoBytesToInt2ForSixAxis(byte[] bytes) {
        // The cast to short restores the sign. For example, FF 38 gives -200, which the caller
        // shows as -2.00.
        return (short) (((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF));
    }

    /**
     * 2 bytes big-endian as a signed short.
     */
    public static short byteArrayToShort(byte[] bytes) {
        return (short) (((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF));
    }

    /**
     * Reverses the array in place (used to turn little-endian fields big-endian).
     */
    public static void reverse(byte[] bytes) {
        // Works in place, so a caller that still needs the original order must copy first. With an
        // odd length, the middle byte stays where it is.
        for (int i = 0, j = bytes.length - 1; i < j; i++, j--) {
            byte tmp = bytes[i];
            bytes[i] = bytes[j];
            bytes[j] = tmp;
        }
    }

    /**
     * Hex to ASCII text, ending at the first 0x00 (names are zero-padded). Unparsable hex gives "".
     */
    public static String hexStrToStr(String hex) {
        byte[] bytes = hexStringToByte(hex);
        if (bytes == null) {
            return "";
        }
        int end = 0;
        while (end < bytes.length && bytes[end] != 0) {
            end++;
        }
        // Bytes above 0x7F are not ASCII, so the decoder replaces them with the replacement
        // character.
        return new String(bytes, 0, end, StandardCharsets.US_ASCII);
    }

    /**
     * Clears the platform's cached GATT services through the hidden BluetoothGatt.refresh(), so
     * the next discovery reads the device again. Returns false when the call is not available.
     */
    public static boolean refreshDeviceCache(BluetoothGatt gatt) {
        try {
            // refresh is public but hidden, so it is reached by reflection. Any reflective
            // failure, including a null gatt, is caught below.
            Method refresh = BluetoothGatt.class.getMethod("refresh");
            Object result = refresh.invoke(gatt);
            // A result that is not a Boolean also gives false.
            return result instanceof Boolean && (Boolean) result;
        } catch (Exception e) {
            LogUtils.e("refreshDeviceCache", String.valueOf(e));
            return false;
        }
    }
}
