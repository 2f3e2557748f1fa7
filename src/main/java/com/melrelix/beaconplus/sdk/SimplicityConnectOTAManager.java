/*
 * Runs a firmware update over BLE using two connections. startOTA reads the image file and writes
 * a start command to the control characteristic of the device's existing connection. It then scans
 * for a device named "OTA-MBP" and connects to it with gattCallback once otaReady has been set. On
 * that second connection, service discovery, an MTU request and a second start command lead to
 * startUpload. The image goes out in 244-byte chunks, each written from the previous chunk's write
 * acknowledgement, and an end command follows. Progress, state changes and errors reach the
 * MtDfuListener on the main looper, and all update state lives in fields of the single shared
 * instance.
 */
package com.melrelix.beaconplus.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.melrelix.beaconplus.sdk.Utils.LogUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.base.BaseBleManager;
import com.melrelix.beaconplus.sdk.constants.Constants;
import com.melrelix.beaconplus.sdk.enums.OTAState;
import com.melrelix.beaconplus.sdk.exception.MTException;
import com.melrelix.beaconplus.sdk.interfaces.MtDfuListener;
import com.melrelix.beaconplus.sdk.interfaces.ScanResultListener;
import com.melrelix.beaconplus.sdk.interfaces.WriteOTAListener;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

public class SimplicityConnectOTAManager {

    /**
     * Created lazily by getInstance.
     */
    private static SimplicityConnectOTAManager instance;
    private Context context;
    /**
     * Supplies the app's existing connection in prepareOtaGatt; its isOTA flag is set true at
     * start and cleared by reportError, the timeouts and the Disconnecting state.
     */
    private MTConnectionHandler connectionHandler;

    private String filePath;
    /**
     * Written first on the app connection and again on the OTA connection, where its write
     * acknowledgement starts the upload; writeControl delays it 300 ms.
     */
    private static final byte[] startCommand = {0x00};
    /**
     * Written after the last chunk with a 600 ms delay; its write acknowledgement leads to
     * Disconnecting and, through endSent, to Completed.
     */
    private static final byte[] endCommand = {0x03};
    /**
     * The whole image held in memory; chunk offsets index into it.
     */
    private byte[] firmwareData;
    private boolean fullOta = false;
    private boolean reliableMode = true;
    private boolean doubleStepUpload = false;
    /**
     * Set by the write listener registered in startOTA; scan results are ignored until it is true,
     * and it is cleared once a connection is started.
     */
    private boolean otaReady = false;
    private boolean scanning = false;
    /**
     * Reconnect attempts on the OTA connection, at most 3, reset to 0 after each connect started
     * from a scan result.
     */
    private int retryCount = 0;
    /**
     * The app's existing connection, taken from connectionHandler.
     */
    private BluetoothGatt gatt;
    /**
     * Connection to the device found as OTA-MBP, set once its OTA service and both characteristics
     * are found; data writes and the final disconnect use it.
     */
    private BluetoothGatt otaGatt;

    private BluetoothGattService otaService;
    private BluetoothGattCharacteristic dataCharacteristic;
    private BluetoothGattCharacteristic controlCharacteristic;

    /**
     * True while the start-command acknowledgement on the OTA connection is pending; any other
     * write acknowledgement seen meanwhile reports 65014.
     */
    private boolean awaitingControlAck = false;
    private int packetSize = 0;
    /**
     * True from the first chunk until the end command is acknowledged; while true, each data-write
     * acknowledgement sends the next chunk and any other write acknowledgement reports 65018.
     */
    private boolean sendingData = false;
    /**
     * Marks that the end command was acknowledged, so Disconnecting is followed by Completed.
     */
    private boolean endSent = false;
    private int sentOffset = 0;
    private long lastChunkTime = 0;
    private MtDfuListener dfuListener;

    /**
     * Listener callbacks, delays and timeouts all run through this main-looper handler; the later
     * null checks recreate it the same way.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Posted 60 s after the OTA scan starts; removed when a matching device is connected or the
     * scan fails.
     */
    private Runnable scanTimeoutTask = new Runnable() {
        @Override
        public void run() {
            connectionHandler.isOTA = false;
            otaReady = false;
            stopOtaScan();
            reportError(65005L, "Scan Ota Device Time Out ! ");
        }
    };

    private ScanResultListener scanResultListener = new ScanResultListener() {
        @Override
        public void onScanResult(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
            if (bluetoothDevice == null || TextUtils.isEmpty(bluetoothDevice.getName())) {
                return;
            }
            try {
                // Only the advertised name is matched, so the first device seen under this name
                // after otaReady is the one connected.
                if ("OTA-MBP".equals(bluetoothDevice.getName())) {
                    // A match seen before otaReady is set is skipped, and the scan keeps running
                    // until the timeout.
                    if (otaReady) {
                        stopOtaScan();
                        endSent = false;
                        otaReady = false;
                        if (context == null) {
                            reportError(65009L, "Connect Ota Device Error");
                            return;
                        }
                        // Waits 3 s on the scan callback thread before connecting.
                        Thread.sleep(3000);
                        BaseBleManager.getInstance().connect(context, bluetoothDevice.getAddress(), gattCallback);
                        retryCount = 0;
                        if (handler != null) {
                            handler.removeCallbacks(scanTimeoutTask);
                            // The 120 s timer is removed on service discovery or when reconnects
                            // run out.
                            handler.postDelayed(connectTimeoutTask, 120000);
                        }
                        notifyState(OTAState.OTAStateEnablingDfuMode);
                    }
                }
            } catch (Exception e) {
                reportError(65010L, "Error : " + e.getMessage());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            connectionHandler.isOTA = false;
            otaReady = false;
            scanning = false;
            reportError(65006L, "Scan Ota Device Fail ! ");
            if (handler != null) {
                handler.removeCallbacks(scanTimeoutTask);
            }
        }
    };
    private Runnable connectTimeoutTask = new Runnable() {
        @Override
        public void run() {
            connectionHandler.isOTA = false;
            otaReady = false;
            scanning = false;
            reportError(65009L, "Connect Ota Device Time Out ! ");
        }
    };

    BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // A GATT_SUCCESS status with any state other than connected, and any other status,
            // both reconnect; only the final error codes differ, 65011 and 65012. After three
            // retries retryCount is 3, and the next failure reports the error.
            switch (status) {
                case BluetoothGatt.GATT_SUCCESS:
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        awaitingControlAck = false;
                        gatt.discoverServices();
                    } else if (retryCount < 3) {
                        retryCount++;
                        notifyState(OTAState.OTAStateReConnecting);
                        BaseBleManager.getInstance().connect(context, gatt.getDevice().getAddress(), gattCallback);
                    } else {
                        if (handler != null) handler.removeCallbacks(connectTimeoutTask);
                        reportError(65011L, "Connect Ota Device State Fail ! ");
                    }
                    break;
                default:
                    if (retryCount < 3) {
                        retryCount++;
                        notifyState(OTAState.OTAStateReConnecting);
                        BaseBleManager.getInstance().connect(context, gatt.getDevice().getAddress(), gattCallback);
                    } else {
                        if (handler != null) handler.removeCallbacks(connectTimeoutTask);
                        reportError(65012L, "Connect Ota Device State Fail ! ");
                    }
                    break;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (handler != null) {
                handler.removeCallbacks(connectTimeoutTask);
            }
            // The data characteristic is looked up only here, on the OTA connection;
            // prepareOtaGatt checks just the control characteristic on the app connection.
            otaService = gatt.getService(Constants.SIMPLICITY_CONNECT_OTA_SERVICE_UUID);
            dataCharacteristic = null;
            controlCharacteristic = null;
            if (otaService != null) {
                dataCharacteristic = otaService.getCharacteristic(Constants.SIMPLICITY_CONNECT_OTA_DATA_UUID);
                controlCharacteristic = otaService.getCharacteristic(Constants.SIMPLICITY_CONNECT_OTA_CONTROL_UUID);
            }
            if (dataCharacteristic == null || controlCharacteristic == null) {
                reportError(65013L, "Connect Ota Device Not Find Ota Service ! ");
            } else {
                notifyState(OTAState.OTAStateStarting);
                // The second start command is sent from onMtuChanged, so the upload begins only
                // after the MTU exchange completes.
                gatt.requestMtu(247);
                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                otaGatt = gatt;
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            // Set before the write so onCharacteristicWrite treats the start acknowledgement as
            // the trigger for startUpload; the MTU status is not checked.
            awaitingControlAck = true;
            writeControl(otaGatt, startCommand, false);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // Acknowledgements from any other characteristic, such as data chunks, report 65014
            // only while a start acknowledgement is still pending.
            if (characteristic == null || !Constants.SIMPLICITY_CONNECT_OTA_CONTROL_UUID.equals(characteristic.getUuid())) {
                if (awaitingControlAck) {
                    awaitingControlAck = false;
                    reportError(65014L, "OTA Control Error");
                }
            } else {
                // Comparing the written value lets one callback tell the start acknowledgement
                // from the end acknowledgement.
                if (awaitingControlAck && Arrays.equals(startCommand, characteristic.getValue())) {
                    awaitingControlAck = false;
                    startUpload();
                } else {
                    if (Arrays.equals(endCommand, characteristic.getValue())) {
                        LogUtils.e("simplicity", "SEND END COMMAND COMPLETE ! ");
                        // Cleared before the check below, so the end-command acknowledgement is
                        // not taken as a failed data write.
                        sendingData = false;
                        endSent = true;
                        notifyState(OTAState.OTAStateDisconnecting);
                    } else {
                        if (awaitingControlAck) {
                            awaitingControlAck = false;
                            reportError(65014L, "OTA Control Error");
                        }
                    }
                }
            }
            // Each data-chunk acknowledgement triggers the next write, so only one data write is
            // in flight at a time.
            if (sendingData && characteristic != null && Constants.SIMPLICITY_CONNECT_OTA_DATA_UUID.equals(characteristic.getUuid()))
                advanceChunk();
            else if (sendingData) {
                sendingData = false;
                reportError(65018L, "OTA Send Data Fail");
            }
        }
    };

    /**
     * Delays the write by command: 300 ms for start, 600 ms for end, none otherwise. With
     * waitForAck, the OTA scan starts right after the write is issued; only the first start
     * command on the app connection uses it.
     */
    private void writeControl(BluetoothGatt targetGatt, byte[] command, boolean waitForAck) {
        long delay = 0;
        if (Arrays.equals(command, startCommand)) {
            delay = 300;
        } else if (Arrays.equals(command, endCommand)) {
            delay = 600;
        }
        if (handler == null) handler = new Handler(Looper.getMainLooper());
        if (targetGatt == null) {
            reportError(65020L, "Gatt is Null");
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (controlCharacteristic != null && targetGatt != null) {
                    controlCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    controlCharacteristic.setValue(command);
                    targetGatt.writeCharacteristic(controlCharacteristic);
                    if (waitForAck) {
                        startOtaScan();
                    }
                } else {
                    reportError(65004L, "Error When Send Ctrl ! ");
                }
            }
        }, delay);
    }

    /**
     * Sizes the buffer from available() and fills it with a single read; any IOException returns
     * false, which startOTA reports as 65000.
     */
    private boolean readFirmware(String path) {
        try (FileInputStream inputStream = new FileInputStream(path)) {
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            firmwareData = buffer;
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Delivers the error 100 ms later. Only the first error reaches the listener, which is then
     * cleared, so later reports do nothing. The OTA connection is closed for every code except
     * 65019, which disConnectDevice itself reports when closing fails, so a failed close is not
     * retried.
     */
    private void reportError(long code, String message) {
        if (handler == null) handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            if (dfuListener != null) {
                dfuListener.onError(new MTException(code, message));
                dfuListener = null;
                connectionHandler.isOTA = false;
                if (code != 65019) disConnectDevice(otaGatt);
            }
        }, 100);
    }

    /**
     * States are posted 100 ms later and dropped once the listener is cleared. Disconnecting
     * closes both connections; if the end command was acknowledged, Completed follows 2 s later
     * and the listener is cleared.
     */
    private void notifyState(OTAState state) {
        if (handler == null) handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            if (dfuListener != null) {
                dfuListener.onOTAStateChanged(state);
                if (state == OTAState.OTAStateDisconnecting) {
                    connectionHandler.isOTA = false;
                    disConnectDevice(gatt);
                    disConnectDevice(otaGatt);
                    if (endSent) {
                        endSent = false;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (dfuListener != null) {
                                    dfuListener.onOTAStateChanged(OTAState.OTAStateCompleted);
                                    dfuListener = null;
                                }
                            }
                        }, 2000);
                    }
                }
            }
        }, 100);
    }

    /**
     * Moves past the chunk just acknowledged. For a 1000-byte image, offsets run 0, 244, 488, 732,
     * 976; after the 976 chunk the offset becomes 1220, above 999, so progress 100 is posted and
     * the end command is written. With reliableMode off nothing happens.
     */
    private void advanceChunk() {
        if (reliableMode) {
            sentOffset += packetSize;
            if (sentOffset <= firmwareData.length - 1) {
                writeDataChunk();
            } else {
                if (sentOffset > firmwareData.length - 1) {
                    if (handler == null) handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> {
                        if (dfuListener != null) {
                            dfuListener.onProgressChanged(100);
                        }
                    });
                    writeControl(otaGatt, endCommand, false);
                }
            }
        }
    }

    /**
     * Needs the app connection to expose the OTA service and control characteristic, and stores
     * both for the first start command.
     */
    private boolean prepareOtaGatt() {
        if (connectionHandler == null || connectionHandler.getGatt() == null) {
            return false;
        } else {
            gatt = connectionHandler.getGatt();
            otaService = gatt.getService(Constants.SIMPLICITY_CONNECT_OTA_SERVICE_UUID);
            if (otaService == null) {
                return false;
            } else {
                controlCharacteristic = otaService.getCharacteristic(Constants.SIMPLICITY_CONNECT_OTA_CONTROL_UUID);
                if (controlCharacteristic == null) {
                    return false;
                } else {
                    return true;
                }
            }
        }
    }

    /**
     * Synchronized on the instance because chunks are written from the upload thread and from GATT
     * callbacks.
     */
    private void writeDataChunk() {
        synchronized (this) {
            int offset = this.sentOffset;
            int size = this.packetSize;
            float progress;
            byte[] chunk;
            // Also true when a chunk ends exactly at the image end: for 1220 bytes at offset 976,
            // 976+244=1220 > 1219, so this path sends 244 bytes with no padding.
            if (offset + size > this.firmwareData.length - 1) {
                // last chunk: its length is grown until it is a multiple of 4
                int length = this.firmwareData.length - this.sentOffset;
                int step = 0;
                // The amounts added are 0, then 1 each time. A 10-byte remainder goes 10, 11, then
                // 12, so two 0xFF bytes are appended.
                do {
                    length += step;
                    step = 1;
                } while (length % 4 != 0);

                chunk = new byte[length];
                int index = 0;
                for (int position = this.sentOffset; position < this.sentOffset + length; ++position) {
                    // bytes beyond the end of the firmware are filled with 0xFF
                    if (this.firmwareData.length - 1 < position) {
                        chunk[index] = -1;
                    } else {
                        chunk[index] = this.firmwareData[position];
                    }
                    ++index;
                }
                // The divisor is length minus 1, so the last chunk can pass 100: for 1000 bytes,
                // (976+24)/999*100 ≈ 100.1, which the cast turns into 100.
                progress = (float) (this.sentOffset + length) / (this.firmwareData.length - 1) * 100.0F;
            } else {
                chunk = new byte[size];
                int index = 0;
                for (int position = offset; position < this.sentOffset + this.packetSize; ++position) {
                    chunk[index] = this.firmwareData[position];
                    ++index;
                }
                // For a 1000-byte image at offset 244, (244+244)/999*100 ≈ 48.8, posted as 48.
                progress = (float) (this.sentOffset + this.packetSize) / (this.firmwareData.length - 1) * 100.0F;
            }

            if (this.dataCharacteristic != null) {
                this.dataCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                this.dataCharacteristic.setValue(chunk);
                this.otaGatt.writeCharacteristic(this.dataCharacteristic);
                long now = System.currentTimeMillis();
                // Progress is posted only for chunks after the first; the first chunk records its
                // send time instead.
                if (this.sentOffset > 0) {
                    if (handler == null) {
                        handler = new Handler(Looper.getMainLooper());
                    }
                    float finalProgress = progress;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (dfuListener != null) {
                                dfuListener.onProgressChanged((int) finalProgress);
                            }
                        }
                    });
                } else {
                    this.lastChunkTime = now;
                }
            } else {
                reportError(65017L, "Error otaDataCharacteristic is null");
            }
        }
    }

    private void resetPacketSize() {
        // A 244-byte write fits the 247-byte MTU requested earlier after the 3-byte ATT header.
        this.packetSize = 244;
    }

    /**
     * Lazy creation with a double check under the class lock.
     */
    public static SimplicityConnectOTAManager getInstance() {
        if (instance == null) {
            synchronized (SimplicityConnectOTAManager.class) {
                if (instance == null) {
                    instance = new SimplicityConnectOTAManager();
                }
            }
        }
        return instance;
    }

    /**
     * Announces Uploading and restarts at offset 0. After 500 ms on a new thread it sends the
     * first chunk; later chunks follow from write acknowledgements.
     */
    private void startUpload() {
        notifyState(OTAState.OTAStateUploading);
        if (reliableMode) resetPacketSize();
        sentOffset = 0;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                    // Set before the first write so its acknowledgement is routed to advanceChunk.
                    sendingData = true;
                    if (reliableMode) {
                        writeDataChunk();
                    } else {
                        noop();
                    }
                } catch (Exception e) {
                    LogUtils.e("Error Send First Packet");
                    reportError(65015, "Error Send First Packet");
                }
            }
        }).start();
    }

    /**
     * Arms the 60 s scan timeout before the scan starts.
     */
    private void startOtaScan() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.postDelayed(scanTimeoutTask, 60000);
        scanForOtaDevice();
    }

    private void scanForOtaDevice() {
        if (context == null) {
            reportError(65007L, "startScanOTA Error");
        } else {
            // Cleared again by stopOtaScan, scan failure and the connect timeout.
            scanning = true;
            MTCentralManager.getInstance(context).scanDfuDevice(scanResultListener);
        }
    }

    private void stopOtaScan() {
        if (context == null) {
            reportError(65008L, "stopScanOTA Error");
        } else {
            scanning = false;
            MTCentralManager.getInstance(context).stopScanDfuDevice();
        }
    }

    private void noop() {

    }


    /**
     * Disconnects, calls Tools.refreshDeviceCache and closes. A null connection is skipped, and
     * any exception reports 65019, which reportError does not follow with another disconnect.
     */
    public void disConnectDevice(BluetoothGatt gatt) {
        if (gatt == null) return;
        try {
            gatt.disconnect();
            Tools.refreshDeviceCache(gatt);
            gatt.close();
        } catch (Exception e) {
            reportError(65019, "Close Gatt Error");
        }
    }

    public void setBoolFullOTA(boolean fullOTA) {
        fullOta = fullOTA;
    }

    public void setDoubleStepUpload(boolean doubleStepUpload) {
        this.doubleStepUpload = doubleStepUpload;
    }

    /**
     * Chooses chunked sending in startUpload and advanceChunk; true by default.
     */
    public void setReliableMode(boolean reliableMode) {
        this.reliableMode = reliableMode;
    }

    /**
     * Runs on a new thread after storing the caller's context, path, handler and listener. It
     * reports 65000 for an empty or unreadable path, 65016 for an empty image, 65001 when the app
     * connection lacks the OTA service or control characteristic, and 65002 without a connection;
     * any other exception becomes 65003.
     */
    public void startOTA(Context context, String filePath, MTConnectionHandler connectionHandler, MtDfuListener dfuListener) {
        new Thread(() -> {
            try {
                this.context = context;
                this.filePath = filePath;
                this.connectionHandler = connectionHandler;
                this.dfuListener = dfuListener;
                // read firmware
                if (TextUtils.isEmpty(filePath) || !readFirmware(filePath)) {
                    reportError(65000L, "File Select Error Or Can Not Read File ! ");
                    return;
                }
                if (firmwareData == null || firmwareData.length == 0) {
                    reportError(65016L, "File Can Not Read File ! ");
                    return;
                }
                // find ota gatt
                if (!prepareOtaGatt()) {
                    reportError(65001L, "Not Find OTA Service Or Characteristic ! ");
                    return;
                }
                endSent = false;
                if (gatt != null) {
                    if (this.connectionHandler != null) {
                        // The handler's write result decides otaReady, which gates the connect in
                        // onScanResult.
                        this.connectionHandler.setWriteOTAListener(new WriteOTAListener() {
                            @Override
                            public void onWriteOTA(boolean success) {
                                otaReady = success;
                                LogUtils.e("onWriteOTA  success " + success);
                            }
                        });
                    }
                    this.connectionHandler.isOTA = true;
                    gatt.requestMtu(247);
                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                    // The first start command goes to the app connection; waitForAck makes
                    // writeControl start the scan for the device in OTA mode.
                    writeControl(gatt, startCommand, true);
                } else {
                    reportError(65002L, "Error : Gatt ! ");
                }
            } catch (Exception e) {
                reportError(65003L, "Error : " + e.getMessage() + " ! ");
            }
        }).start();
    }
}
