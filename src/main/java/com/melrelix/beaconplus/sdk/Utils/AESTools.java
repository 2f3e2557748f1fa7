/*
 * Stateless AES helpers: each call builds its own Cipher, so calls share no state. Decrypting with
 * the same key reverses encrypting, block by block. The key length selects the AES variant, so a
 * 16-byte key gives AES-128.
 */
package com.melrelix.beaconplus.sdk.Utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 in ECB mode without padding: tokens, commands and replies are always whole 16-byte
 * blocks, so nothing needs to be padded. Data that is not a multiple of 16 bytes throws.
 */
public class AESTools {

    private static final String TRANSFORMATION = "AES/ECB/NoPadding";

    public static byte[] encrypt(byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }

    public static byte[] decrypt(byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }
}
