/*
 * A single-method hook through which handlers pass outgoing command bytes to the writer.
 */
package com.melrelix.beaconplus.sdk.interfaces;

/**
 * Lets the sensor and slot handlers send a plaintext command frame; the implementation encrypts
 * and writes it.
 */
public interface MTWriteOperateCallback {

    void onWrite(byte[] data);
}
