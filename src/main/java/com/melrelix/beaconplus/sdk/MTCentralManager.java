/*
 * Collects BLE advertisements into one MTPeripheral per device address and reports the whole list
 * after each advertisement. ScanManager delivers the results to scanResultListener, which creates
 * or updates the device's MTFrameHandler and passes a snapshot to the registered listener. The map
 * lives as long as the singleton, so devices stay listed across stopScan and startScan until
 * clear() is called.
 */
package com.melrelix.beaconplus.sdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.melrelix.beaconplus.sdk.Utils.LogUtils;
import com.melrelix.beaconplus.sdk.interfaces.MTCentralManagerListener;
import com.melrelix.beaconplus.sdk.interfaces.ScanResultListener;
import com.melrelix.beaconplus.sdk.scanner.ScanManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Entry point of the scan. It runs its scans through ScanManager, keeps one MTPeripheral per MAC
 * and, on every advertisement, updates that peripheral and hands the listener the current list.
 *
 * Results arrive on the main thread (OreoPendingReceiver runs there, and BluetoothLeScanner calls
 * its ScanCallback there), so the peripherals are only touched from that thread.
 */
public class MTCentralManager {

    /**
     * volatile makes the double-checked locking in getInstance work; without it, another thread
     * could see a reference to a partly built instance.
     */
    private static volatile MTCentralManager instance = null;

    private final Context context;
    /**
     * Keyed by the colon-form MAC; insertion order keeps the list in the order devices were first
     * seen.
     */
    private final Map<String, MTPeripheral> peripherals = new LinkedHashMap<>();
    private MTCentralManagerListener listener;

    private final ScanResultListener scanResultListener = new ScanResultListener() {
        @Override
        public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
            String mac = device.getAddress();
            MTPeripheral peripheral = peripherals.get(mac);
            if (peripheral == null) {
                peripheral = new MTPeripheral();
                // The frame handler parses this first advertisement in its constructor, and a new
                // MTPeripheral brings its own connection handler.
                peripheral.mMTFrameHandler = new MTFrameHandler(mac, rssi, scanRecord);
                peripherals.put(mac, peripheral);
            } else {
                // A later advertisement updates the RSSI and the frames in place; the device keeps
                // its position in the list.
                peripheral.mMTFrameHandler.update(rssi, scanRecord);
            }
            // A copy, so the listener may keep it while later results change the map.
            if (listener != null) {
                listener.onScanedPeripheral(new ArrayList<>(peripherals.values()));
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A failure is only logged: the listener hears nothing, and no new scan is started
            // here.
            LogUtils.e("MTCentralManager", "scan failed, errorCode " + errorCode);
        }
    };

    private MTCentralManager(Context context) {
        // Only the application context is kept, so the singleton does not hold on to an Activity;
        // the context passed to later getInstance calls is ignored.
        this.context = context.getApplicationContext();
    }

    public static MTCentralManager getInstance(Context context) {
        if (instance == null) {
            synchronized (MTCentralManager.class) {
                if (instance == null) {
                    instance = new MTCentralManager(context);
                }
            }
        }
        return instance;
    }

    public void setMTCentralManagerListener(MTCentralManagerListener listener) {
        // Replaces any previous listener; with null, results are still collected into the map but
        // nobody is told.
        this.listener = listener;
    }

    /**
     * Starts the beacon scan: the filtered scan whose results come through OreoPendingReceiver.
     */
    public void startScan() {
        ScanManager.getInstance().startScan(context, scanResultListener, true);
    }

    public void stopScan() {
        ScanManager.getInstance().stopScan(context);
    }

    /**
     * Forgets every peripheral seen so far; the next results build the list anew.
     */
    public void clear() {
        // The listener is not notified, and lists already handed out still hold the old
        // peripherals. A device seen again gets a new MTPeripheral, including a new connection
        // handler.
        peripherals.clear();
    }

    /**
     * Scans without filters and hands the raw results to listener, for finding a device that has
     * restarted in DFU mode. It shares ScanManager with startScan, so it takes the results over
     * from a running beacon scan.
     */
    public void scanDfuDevice(ScanResultListener listener) {
        ScanManager.getInstance().startScan(context, listener, false);
    }

    public void stopScanDfuDevice() {
        // Makes the same call as stopScan; ScanManager is not told which of the two scans to stop.
        ScanManager.getInstance().stopScan(context);
    }
}
