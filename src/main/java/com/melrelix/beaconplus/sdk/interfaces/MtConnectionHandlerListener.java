package com.melrelix.beaconplus.sdk.interfaces;

/**
 * Link between GattCallback and MTConnectionHandler.
 */
public interface MtConnectionHandlerListener {

    /**
     * A decrypted reply notified on the communication characteristic.
     */
    void onReceiveData(byte[] data);

    /**
     * Outcome of a write to the communication characteristic.
     */
    void onWriteData(boolean success);
}
