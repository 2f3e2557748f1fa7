/*
 * A single callback reports whether a configuration command succeeded, passing the exception when
 * it failed.
 */
package com.melrelix.beaconplus.sdk.interfaces;

import com.melrelix.beaconplus.sdk.exception.MTException;

/**
 * Result of a configuration command; e is null on success.
 */
public interface MTCOperationCallback {

    void onOperation(boolean success, MTException e);
}
