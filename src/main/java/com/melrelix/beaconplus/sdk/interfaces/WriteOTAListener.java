/*
 * Reports, as a boolean, whether the firmware-update mode request succeeded.
 */
package com.melrelix.beaconplus.sdk.interfaces;

/**
 * Result of asking the beacon to enter firmware-update mode.
 */
public interface WriteOTAListener {

    void onWriteOTA(boolean success);
}
