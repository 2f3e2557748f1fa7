/*
 * Passes each raw scan hit on as device, signal strength and advertisement bytes, or reports a
 * scan failure code.
 */
package com.melrelix.beaconplus.sdk.interfaces;

import android.bluetooth.BluetoothDevice;

/**
 * Raw results of ScanManager's BLE scan.
 */
public interface ScanResultListener {

    void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord);

    void onScanFailed(int errorCode);
}
