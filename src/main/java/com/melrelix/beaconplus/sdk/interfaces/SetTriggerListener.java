/*
 * A single callback reports whether a slot trigger was written, passing the exception when it
 * failed.
 */
package com.melrelix.beaconplus.sdk.interfaces;

import com.melrelix.beaconplus.sdk.exception.MTException;

/**
 * Result of writing a slot trigger; e is null on success.
 */
public interface SetTriggerListener {

    void onSetTrigger(boolean success, MTException e);
}
