/*
 * Receives a firmware update's errors, OTA state changes and upload percentage through three
 * separate callbacks.
 */
package com.melrelix.beaconplus.sdk.interfaces;

import com.melrelix.beaconplus.sdk.enums.OTAState;
import com.melrelix.beaconplus.sdk.exception.MTException;

/**
 * Follows a firmware update.
 */
public interface MtDfuListener {

    void onError(MTException e);

    void onOTAStateChanged(OTAState state);

    /**
     * Upload progress in percent.
     */
    void onProgressChanged(int progress);
}
