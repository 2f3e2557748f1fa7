package com.melrelix.beaconplus.sdk.scanner;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;

import com.melrelix.beaconplus.sdk.Utils.LogUtils;
import com.melrelix.beaconplus.sdk.interfaces.ScanResultListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Lazily created singleton that holds the scan filters, the settings and the listener.
 */
public class ScanManager {
    /**
     * Volatile, so the double-checked locking in getInstance never publishes a half-built
     * instance.
     */
    private static volatile ScanManager instance=null;
    private ScanSettings scanSettings;
    private ScanResultListener resultListener;
    private List<ScanFilter> scanFilters = new ArrayList<>();

    private final OreoPendingReceiver pendingReceiver = new OreoPendingReceiver();
    /**
     * The PendingIntent of the running normal scan, kept so stopScan hands the scanner the same
     * one; null while none runs.
     */
    private PendingIntent pendingIntent;

    private ScanManager(){
        // Service-UUID filters match only advertisements that list that 16-bit UUID in the
        // standard base UUID.
        ScanFilter mEddystone=new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("0000FEAA-0000-1000-8000-00805F9B34FB")).build();
        ScanFilter mBKCommon=new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("0000ffe1-0000-1000-8000-00805f9b34fb")).build();
        ScanFilter mJindo=new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("0000fe6f-0000-1000-8000-00805f9b34fb")).build();
        ScanFilter mDoorPir=new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("0000ffaa-0000-1000-8000-00805f9b34fb")).build();
        ScanFilter mRPVulcan=new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("0000fff1-0000-1000-8000-00805f9b34fb")).build();
        ScanFilter mRPBT510=new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("0000fff2-0000-1000-8000-00805f9b34fb")).build();
        ScanFilter mIbeaconBT510=new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("0000011B-0000-1000-8000-00805f9b34fb")).build();
        // Empty manufacturer data acts as an empty prefix. Any advertisement carrying manufacturer
        // data under this company id matches, whatever its payload.
        ScanFilter mApple=new ScanFilter.Builder().setManufacturerData(0x4c,new byte[] {}).build();
        ScanFilter mAndroid=new ScanFilter.Builder().setManufacturerData(0x4D41,new byte[] {}).build();
        scanFilters.add(mEddystone);
        scanFilters.add(mBKCommon);
        scanFilters.add(mJindo);
        scanFilters.add(mDoorPir);
        scanFilters.add(mRPVulcan);
        scanFilters.add(mRPBT510);
        scanFilters.add(mIbeaconBT510);
        // The filters are alternatives, so a device matching any one of them is reported.
        scanFilters.add(mApple);
        scanFilters.add(mAndroid);
    }

    public static ScanManager getInstance() {

        if (instance == null) {
            synchronized (ScanManager.class) {
                if (instance == null) {
                    instance = new ScanManager();
                }
            }
        }

        return instance;
    }

    /**
     * Callback for direct, non-PendingIntent scans. It forwards the same device, RSSI and raw
     * record bytes as the notify methods below.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            for (ScanResult result : results){
                if (resultListener!=null) resultListener.onScanResult(result.getDevice(),
                        result.getRssi(),
                        result.getScanRecord().getBytes());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            if (resultListener!=null) resultListener.onScanFailed(errorCode);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (resultListener!=null) resultListener.onScanResult(result.getDevice(),
                    result.getRssi(),
                    result.getScanRecord().getBytes());
        }
    };

    /**
     * The notify methods are package-private so that OreoPendingReceiver can feed results into the
     * same listener.
     */
    void notifyScanFailed(int errorCode) {
        LogUtils.e("扫描失败 errorCode "+errorCode);
        if (resultListener != null) {
            resultListener.onScanFailed(errorCode);
        }
    }

    void notifyScanResult(int callbackType, ScanResult result) {
        if (resultListener != null) {
            resultListener.onScanResult(result.getDevice(),
                    result.getRssi(),
                    result.getScanRecord().getBytes());
        }
    }

    /**
     * Each batched result reaches the listener one at a time, in list order.
     */
    void notifyBatchResults(List<ScanResult> results) {
        for (ScanResult scanResult : results) {
            if (resultListener != null) {
                resultListener.onScanResult(scanResult.getDevice(),
                        scanResult.getRssi(),
                        scanResult.getScanRecord().getBytes());
            }
        }
    }

    public ScanSettings getScanSettings() {
        return scanSettings;
    }

    /**
     * Starts a scan whose results reach listener, replacing any earlier listener. A normal scan
     * (usePendingIntent) runs with the filters above and a PendingIntent to the manifest's
     * OreoPendingReceiver, which feeds the results back through the notify methods. Otherwise the
     * scan runs with scanCallback and no filters, as the DFU scan needs: a device in DFU mode is
     * found by its name, not by the UUIDs filtered on.
     */
    public void startScan(Context context, ScanResultListener listener, boolean usePendingIntent) {
        resultListener = listener;
        // No report delay, so OreoPendingReceiver forwards each result as it comes.
        scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(0)
                .build();
        BluetoothLeScanner scanner = getScanner(context);
        if (scanner == null) {
            // Bluetooth is off, so there is no scanner to start.
            notifyScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
            return;
        }
        if (usePendingIntent) {
            // FLAG_MUTABLE, so the scanner can fill in the result extras when it fires the intent.
            pendingIntent = PendingIntent.getBroadcast(context, 0,
                    new Intent(context, OreoPendingReceiver.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            int error = scanner.startScan(scanFilters, scanSettings, pendingIntent);
            if (error != 0) {
                notifyScanFailed(error);
            }
        } else {
            scanner.startScan(null, scanSettings, scanCallback);
        }
    }

    /**
     * Stops whichever scan runs and drops the listener, so results still on their way are not
     * delivered.
     */
    public void stopScan(Context context) {
        BluetoothLeScanner scanner = getScanner(context);
        // With Bluetooth off the scans have already ended.
        if (scanner != null) {
            if (pendingIntent != null) {
                scanner.stopScan(pendingIntent);
            }
            scanner.stopScan(scanCallback);
        }
        pendingIntent = null;
        resultListener = null;
    }

    /**
     * Null while Bluetooth is off.
     */
    private BluetoothLeScanner getScanner(Context context) {
        BluetoothManager manager = context.getSystemService(BluetoothManager.class);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        return adapter == null ? null : adapter.getBluetoothLeScanner();
    }
}
