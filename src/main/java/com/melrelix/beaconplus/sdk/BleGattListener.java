/*
 * Declares the GATT callbacks that a connection consumer implements; BaseBleManager forwards each
 * platform GATT event to the matching method. The status and state values are passed on as the
 * platform callback supplies them, so they compare against the BluetoothGatt and BluetoothProfile
 * constants.
 */
package com.melrelix.beaconplus.sdk;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * GATT events that BaseBleManager hands on for the connections it opened with its own callback.
 * Two names differ from the platform callback: onWriteDescriptor is the platform's
 * onDescriptorWrite, and onMtuChanged drops the negotiated MTU.
 */
public interface BleGattListener {

    void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);

    void onServicesDiscovered(BluetoothGatt gatt, int status);

    /**
     * A notification from the peer; the value is on the characteristic.
     */
    void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    void onWriteDescriptor(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    /**
     * rssi is the peer's signal strength in dBm; it is meaningful only when status reports
     * success.
     */
    void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status);

    /**
     * Only the status is passed on, so a listener that needs the negotiated MTU cannot get it from
     * here.
     */
    void onMtuChanged(BluetoothGatt gatt, int status);
}
