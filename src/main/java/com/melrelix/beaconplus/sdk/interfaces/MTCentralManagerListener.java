/*
 * A single callback through which scan results reach the caller as a list of peripherals.
 */
package com.melrelix.beaconplus.sdk.interfaces;

import com.melrelix.beaconplus.sdk.MTPeripheral;

import java.util.List;

/**
 * Receives the peripherals seen by MTCentralManager's scan.
 */
public interface MTCentralManagerListener {

    void onScanedPeripheral(List<MTPeripheral> peripherals);
}
