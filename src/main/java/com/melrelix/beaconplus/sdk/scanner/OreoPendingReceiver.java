/*
 * Receives the broadcast that the BLE scanner fires through the PendingIntent registered in
 * ScanManager.startScan, and passes its contents to the ScanManager singleton. If the current
 * settings set a report delay, the whole result list goes to notifyBatchResults; otherwise only
 * the first result goes to notifyScanResult. An intent with no result list but a nonzero error
 * code goes to notifyScanFailed.
 */
package com.melrelix.beaconplus.sdk.scanner;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

public class OreoPendingReceiver extends BroadcastReceiver {
    private static String TAG = "OreoPendingReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(TAG, "beaconplus OreoPendingReceiver onReceive="+intent.getIntExtra("number",0));
        if (context == null) {
            return;
        }

        try {
            ScanManager scanManager = ScanManager.getInstance();
            if (scanManager != null) {

                // A missing result list marks a failure broadcast, which the else branch handles.
                List<ScanResult> scanResults = intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
                if (scanResults != null) {
                    ScanSettings settings = scanManager.getScanSettings();
                    // Settings stay null until startScan builds them, and nothing is forwarded
                    // before then.
                    if (settings == null) {
                        return;
                    }
                    if (settings.getReportDelayMillis() > 0) {
                        scanManager.notifyBatchResults(scanResults);
                    } else {
                        // Without a report delay only the first result is forwarded.
                        if (!scanResults.isEmpty()) {
                            // The callback type falls back to CALLBACK_TYPE_ALL_MATCHES;
                            // notifyScanResult ignores it.
                            scanManager.notifyScanResult(
                                    intent.getIntExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE,
                                            ScanSettings.CALLBACK_TYPE_ALL_MATCHES),
                                    scanResults.get(0));
                        }
                    }

                } else {
                    // Zero is the default when the extra is absent, so nothing is reported then.
                    int error = intent.getIntExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, 0);
                    if (error != 0) {
                        scanManager.notifyScanFailed(error);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception raised while forwarding is logged and swallowed, so it never leaves
            // onReceive.
            Log.e(TAG, "OreoPendingReceiver error");
        }
    }

}
