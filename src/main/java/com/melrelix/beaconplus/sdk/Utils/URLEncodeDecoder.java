/*
 * Encodes a URL into the compressed byte form and decodes it back. encodeUri chooses the scheme
 * code by prefix match, then walks the rest greedily: at each position the first expansion
 * matching in table order wins, otherwise one character byte is written. decodeUrlFromUrlBytes
 * reverses this, treating every byte below 14 as an expansion code and stopping at 0xFF.
 * Characters with those byte values in the URL text therefore decode as expansions.
 */
package com.melrelix.beaconplus.sdk.Utils;

import java.io.ByteArrayOutputStream;

/**
 * Eddystone-URL compression: one scheme byte, then the rest of the URL with common domain
 * endings replaced by single expansion codes (0x00-0x0D); every other character is sent as its
 * ASCII byte.
 */
public class URLEncodeDecoder {

    // Index = scheme code. The "www." forms come first so they win over the shorter ones.
    private static final String[] SCHEMES = {"http://www.", "https://www.", "http://", "https://"};

    // Index = expansion code. The forms ending in "/" come first so they win over the bare ones.
    private static final String[] EXPANSIONS = {".com/", ".org/", ".edu/", ".net/", ".info/", ".biz/",
            ".gov/", ".com", ".org", ".edu", ".net", ".info", ".biz", ".gov"};

    /**
     * The scheme code of the URL, or null when it starts with none of the four schemes.
     */
    public static Byte encodeUriScheme(String url) {
        if (url == null) {
            return null;
        }
        for (int i = 0; i < SCHEMES.length; i++) {
            if (url.startsWith(SCHEMES[i])) {
                return (byte) i;
            }
        }
        return null;
    }

    /**
     * Scheme byte followed by the compressed rest of the URL; null when there is no known scheme.
     */
    public static byte[] encodeUri(String url) {
        Byte scheme = encodeUriScheme(url);
        if (scheme == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(scheme);
        // Skips the matched scheme prefix.
        int i = SCHEMES[scheme].length();
        while (i < url.length()) {
            int code = expansionAt(url, i);
            if (code >= 0) {
                out.write(code);
                i += EXPANSIONS[code].length();
            } else {
                out.write((byte) url.charAt(i));
                i++;
            }
        }
        return out.toByteArray();
    }

    private static int expansionAt(String url, int index) {
        for (int code = 0; code < EXPANSIONS.length; code++) {
            // Table order decides the match, so ".com/" is tried before ".com".
            if (url.startsWith(EXPANSIONS[code], index)) {
                return code;
            }
        }
        return -1;
    }

    /**
     * Decodes bytes that start at the scheme byte. Decoding stops at the first 0xFF (the slot
     * terminator) or at the end. An unknown scheme byte adds no prefix.
     */
    public static String decodeUrlFromUrlBytes(byte[] bytes) {
        StringBuilder url = new StringBuilder();
        // A leading 0xFF is the empty-slot marker and gives "".
        if (bytes == null || bytes.length == 0 || bytes[0] == (byte) 0xFF) {
            return url.toString();
        }
        int scheme = bytes[0] & 0xFF;
        if (scheme < SCHEMES.length) {
            url.append(SCHEMES[scheme]);
        }
        for (int i = 1; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            if (b == 0xFF) {
                break;
            }
            if (b < EXPANSIONS.length) {
                url.append(EXPANSIONS[b]);
            } else {
                url.append((char) b);
            }
        }
        return url.toString();
    }
}
