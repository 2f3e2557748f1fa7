/*
 * Bound Android service that holds the current peripheral, its listener and connectState, and
 * drives connection setup together with GattCallback, which onCreate registers with the shared
 * BaseBleManager. connect starts the link. GattCallback then moves connectState through the step
 * constants, posting the matching timeout Runnable on mainHandler at each step and cancelling it
 * when the reply arrives. A timeout that fires reports error 600001 and disconnects, and dropped
 * or failed links go through handleConnectException. The helpers here build numbered commands,
 * encrypt them with the session key and write them, and they parse the trigger, line-beacon and
 * slot replies that GattCallback passes back.
 */
package com.melrelix.beaconplus.sdk;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.melrelix.beaconplus.sdk.Utils.AESTools;
import com.melrelix.beaconplus.sdk.Utils.FrameUtils;
import com.melrelix.beaconplus.sdk.Utils.LogUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.base.BaseBleManager;
import com.melrelix.beaconplus.sdk.constants.Constants;
import com.melrelix.beaconplus.sdk.enums.ConnectState;
import com.melrelix.beaconplus.sdk.enums.ConnectionStatus;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.enums.TriggerType;
import com.melrelix.beaconplus.sdk.enums.Version;
import com.melrelix.beaconplus.sdk.exception.MTException;
import com.melrelix.beaconplus.sdk.interfaces.ConnectionStatueListener;
import com.melrelix.beaconplus.sdk.interfaces.WriteOTAListener;
import com.melrelix.beaconplus.sdk.model.connection.LineBeaconModel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ConnectService extends Service {
    /**
     * All step timeouts and most BLE writes are posted here, so in the paths shown the state
     * fields are read and written on the main thread; onDestroy clears every pending task on it.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Static, so every instance of the service shares it; connect resets both flags to false.
     */
    public static boolean isSyncing = false;
    public static boolean isReconnecting = false;
    /**
     * Set from the command 22 reply, true when any slot reports 0 or 6, and copied into the
     * connection feature when capabilities are read.
     */
    boolean isConnectable;
    boolean needsPassword;//需要密码
    boolean hasLineBeaconSlot;  // 是否有line beacon通道
    TeLinkOTAManager otaManager;
    private MTCentralManager centralManager;
    BaseBleManager bleManager;
    ConnectionStatueListener connectionListener;

    /**
     * Slot index last acknowledged on the active-slot characteristic. It stays null until the
     * first such write completes, and every slotData store checks it first.
     */
    Integer curSlot;
    /**
     * Indexed as [slot][field] and rebuilt by readSlotData with one row per slot: field 0 holds
     * radio TX power, 1 advertised TX power, 2 the advertising interval and 3 the slot's
     * advertising data, each as the raw characteristic value.
     */
    byte[][][] slotData;
    /**
     * Slot count copied from the connection feature when advertising data arrives; a read for
     * index slotCount - 1 triggers frame building.
     */
    int slotCount;
    private final String TAG = "ConnectService";
    MTPeripheral peripheral = new MTPeripheral();
    private int retryCount;
    /**
     * 0 means idle; other values are the state constants below.
     */
    int connectState = 0;

    /**
     * The step values rise in sequence order from 1 to 13. onConnectionStateChange relies on that
     * order: it advances to stateConnected only while connectState is at most stateConnecting, a
     * test that also admits idle 0, stateFailed and stateDisconnected.
     */
    final int stateConnecting = 1;
    final int stateConnected = 2;
    final int stateReadingInfo = 3;
    final int stateDeviceValidate = 4;
    final int statePasswordValidate = 5;
    final int stateSyncTime = 6;
    final int stateReadConnectable = 7;
    final int stateReadFeature = 8;
    final int stateReadFrames = 9;
    final int stateReadTriggers = 10;
    final int stateReadSensors = 11;
    final int stateReadLineBeacon = 12;
    final int stateCompleted = 13;
    /**
     * Negative values mark an ended attempt; they pass the at-most-stateConnecting test, so a new
     * connected event can restart the sequence.
     */
    final int stateFailed = -1;
    final int stateDisconnected = -2;

    /**
     * Set by the two line-beacon replies. Once both are true, handleLineBeaconData cancels the
     * line-beacon timeout and clears both flags for the next read.
     */
    private boolean hasHwidData;
    private boolean hasLotKeyData;
    /**
     * Per-step timeouts in milliseconds, each paired with the matching Runnable below; the
     * line-beacon step uses a literal 10000 in readLineBeaconSlots instead.
     */
    final int connectTimeout = 10 * 1000;
    final int readInfoTimeout = 5 * 1000;
    final int validateTimeout = 10 * 1000;
    final int passwordTimeout = 20 * 1000;
    final int syncTimeTimeout = 5 * 1000;
    final int connectableTimeout = 5 * 1000;
    final int featureTimeout = 5 * 1000;
    final int framesTimeout = 10 * 1000;
    final int triggersTimeout = 5 * 1000;
    final int sensorsTimeout = 5 * 1000;

    /**
     * Keyed by formatMac of the address, so getPeripheral and the removals find an entry whatever
     * case or colon form the caller passes.
     */
    private final Map<String, MTPeripheral> peripheralMap = new HashMap<>();
    /**
     * Keyed by the raw address, unlike peripheralMap; connect sets the count to 1.
     */
    private final Map<String, Integer> connectCountMap = new HashMap<>();
    /**
     * Chosen from the firmware revision string during the system-info reads. It stays UNDEFIND
     * until then, and UNDEFIND at device validation ends the attempt as failed.
     */
    Version version = Version.UNDEFIND;
    /**
     * Set by readSensors when a photoresistance, PIR or vibration slot is supported; cleared by
     * connect and when the time-zone reply arrives.
     */
    boolean hasSensorSlot = false;
    StringBuilder logBuilder = new StringBuilder();

    /**
     * Strips colons and upper-cases, so "0a:1b" and "0A1B" both give the key "0A1B".
     */
    private String formatMac(String mac) {
        return mac.replace(":", "").toUpperCase();
    }

    /**
     * Reached from the command 58 reply to the time-zone command that readSensors sends.
     * connectState becomes stateCompleted only when a listener is set, but the sensors timeout is
     * cancelled either way.
     */
    final void notifyCompleted() {
        if (connectionListener != null) {
            connectionListener.onUpdateConnectionStatus(ConnectionStatus.COMPLETED, null);
            connectState = stateCompleted;
        }
        mainHandler.removeCallbacks(sensorsTimeoutTask);
    }

    /**
     * Each timeout task reports error 600001 with its step name to the listener, if one is set,
     * then disconnects the current peripheral by its frame-handler address. Only this task sets
     * stateFailed; the others leave connectState at their own step's value.
     */
    final Runnable connectTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (connectionListener != null)
                connectionListener.onError(new MTException(600001L, "Connecting Timeout"));
            connectState = stateFailed;
            bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
        }
    };

    final Runnable readInfoTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (connectionListener != null)
                connectionListener.onError(new MTException(600001L, "ReadingInfo Timeout"));
            connectState = stateReadingInfo;
            bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
        }
    };

    final Runnable validateTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (connectionListener != null)
                connectionListener.onError(new MTException(600001L, "DeviceValidate Timeout"));
            connectState = stateDeviceValidate;
            bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
        }
    };

    final Runnable syncTimeTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (connectionListener != null)
                connectionListener.onError(new MTException(600001L, "Synchronize Time Timeout"));
            connectState = stateSyncTime;
            bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
        }
    };

    final Runnable connectableTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (connectionListener != null)
                connectionListener.onError(new MTException(600001L, "ReadConnectable Timeout"));
            connectState = stateReadConnectable;
            bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
        }
    };

    final Runnable featureTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (connectionListener != null)
                connectionListener.onError(new MTException(600001L, "ReadFeature Timeout"));
            connectState = stateReadFeature;
            bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
        }
    };

    final Runnable framesTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (connectionListener != null)
                connectionListener.onError(new MTException(600001L, "Read Frames Timeout"));
            connectState = stateReadFrames;
            bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
        }
    };

    /**
     * Posted by readLineBeaconSlots and cancelled only by handleLineBeaconData once both the hwid
     * and lot-key replies have arrived; removeTimeout has no case for it.
     */
    private final Runnable lineBeaconTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (connectionListener != null)
                connectionListener.onError(new MTException(600001L, "Read LineaBeaconFrames Timeout"));
            connectState = stateReadLineBeacon;
            bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
        }
    };

    final Runnable triggersTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (connectionListener != null)
                connectionListener.onError(new MTException(600001L, "Read Triggers Timeout"));
            connectState = stateReadTriggers;
            bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
        }
    };

    /**
     * Armed when password validation starts, so the 20 s window spans the listener supplying the
     * password and the device's command 19 reply.
     */
    final Runnable passwordTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (connectionListener != null)
                connectionListener.onError(new MTException(600001L, "Password Validate Timeout"));
            connectState = statePasswordValidate;
            bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
        }
    };

    /**
     * Cancelled by notifyCompleted, and by readSensors when no sensor slot exists.
     */
    final Runnable sensorsTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (connectionListener != null)
                connectionListener.onError(new MTException(600001L, "Read Sensors Timeout"));
            connectState = stateReadSensors;
            bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
        }
    };

    /**
     * Called from onCreate; registering the shared GattCallback routes every GATT event from the
     * BLE manager into this service.
     */
    private void initBleManager() {
        bleManager = BaseBleManager.getInstance();
        bleManager.setGattListener(gattCallback);
        centralManager = MTCentralManager.getInstance(this);
    }

    /**
     * Builds a 16-byte token from the 6 address bytes, 8 random bytes and two zero bytes, and
     * encrypts it with the shared key Constants.sKeyDataBytes that the firmware parsing chose. The
     * random tail is handed to the connection handler through setAesKeyTail before the write.
     */
    void sendToken(BluetoothGatt gatt) {
        byte[] mac = Tools.hexStringToByte(gatt.getDevice().getAddress().replaceAll(":", ""));
        byte[] tailBytes = Tools.ranDomBytes(8);
        byte[] token = Tools.byteMerger(mac, tailBytes);
        peripheral.mMTConnectionHandler.setAesKeyTail(tailBytes);
        token = Tools.byteMerger(token, new byte[]{0, 0});
        // If encryption throws, the stack trace is printed and this empty array is what gets
        // written.
        byte[] encryptToken = new byte[0];
        try {
            encryptToken = AESTools.encrypt(Constants.sKeyDataBytes, token);
            String content = Tools.bytesToHexString(encryptToken);
            LogUtils.e("tagencryptString", content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        final byte[] finalEncryptToken = encryptToken;
        // The write is posted to the main thread. GattCallback's acknowledgment for this
        // characteristic in stateDeviceValidate continues the sequence.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                bleManager.writeCharacteristic(gatt.getDevice().getAddress(), Constants.COMMUI_SERVICE_UUID, Constants.COMMUI_CHARACTER_UUID, finalEncryptToken);
            }
        });

    }

    /**
     * Shared path for a dropped or failed link. failed selects handleConnectFailed, otherwise
     * handleDisconnected runs; in both cases the link is closed and the peripheral is removed from
     * peripheralMap under the same key formatMac produces.
     */
    void handleConnectException(BluetoothGatt gatt, boolean failed) {
        LogUtils.e("STATE_CONNECTED connectException");
        if (failed)
            handleConnectFailed(gatt.getDevice().getAddress());
        else
            handleDisconnected(gatt.getDevice().getAddress());
        LogUtils.e("connectException()");
        peripheral.mMTConnectionHandler.haveAccSet = false;
        bleManager.disconnect(gatt.getDevice().getAddress());
        peripheralMap.remove(gatt.getDevice().getAddress().replace(":", "").toUpperCase());
    }

    /**
     * Cancels only the timeout for the step held in connectState before switching to stateFailed.
     * During an OTA transfer the drop is reported to the OTA listener as onWriteOTA(true) instead
     * of to the connection listener.
     */
    void handleConnectFailed(String mac) {
        removeTimeout(connectState);
        connectState = stateFailed;
        if (peripheral.mMTConnectionHandler.isOTA) {
            LogUtils.e("scanotadevice");
            peripheral.mMTConnectionHandler.cancelOtaTimeout();
            WriteOTAListener otaListener = peripheral.mMTConnectionHandler.getOtaListener();
            if (otaListener != null)
                otaListener.onWriteOTA(true);
        } else {
            peripheral.mMTConnectionHandler.setConnectState(ConnectState.ConnectionStateConnectFailed);
            if (connectionListener != null)
                connectionListener.onUpdateConnectionStatus(ConnectionStatus.CONNECTFAILED, null);
        }
    }

    /**
     * Works like handleConnectFailed but reports DISCONNECTED and leaves the connection handler's
     * connect state unchanged.
     */
    private void handleDisconnected(String mac) {
        removeTimeout(connectState);
        connectState = stateDisconnected;
        if (peripheral.mMTConnectionHandler.isOTA) {
            LogUtils.e("scanotadevice");
            peripheral.mMTConnectionHandler.cancelOtaTimeout();
            WriteOTAListener otaListener = peripheral.mMTConnectionHandler.getOtaListener();
            if (otaListener != null)
                otaListener.onWriteOTA(true);
        } else {
            if (connectionListener != null)
                connectionListener.onUpdateConnectionStatus(ConnectionStatus.DISCONNECTED, null);
        }
    }

    /**
     * Fills supportTriggers from the two-byte form of the command 28 reply. TEMPERATURE_RECOVER is
     * skipped in both loops even when its bit is set.
     */
    void addTriggers(byte sensorTriggers, byte defaultTriggers) {
        LogUtils.e("ConnectService", "trigger type, start:" + defaultTriggers + " " + sensorTriggers);
        // Bit i of sensorTriggers maps to TriggerType value i + 8. Bounding the loop by the byte's
        // unsigned value is enough: for a value v of 1 or more, every set bit i has i < 2^i <= v.
        // For example 0x05 sets bits 0 and 2 and adds types 8 and 10.
        for (int i = 0; i < (sensorTriggers & 0xFF); i++) {
            // For i = 7 the cast gives -128, and because the byte is sign-extended the test still
            // picks bit 7. Java masks shift counts to five bits, so from i = 32 the mask cycles
            // through bits 0 to 7 again while the looked-up type value is i + 8.
            if ((sensorTriggers & (byte) (1 << i)) != 0) {
                for (TriggerType value : TriggerType.values()) {
                    if (value.getValue() == i + 8) {
                        if (value == TriggerType.TEMPERATURE_RECOVER) continue;
                        LogUtils.e("value" + value);
                        LogUtils.e("ConnectService", "add trigger type:" + value.name() + " " + value.getValue());
                        peripheral.mMTConnectionHandler.mTConnectionFeature.supportTriggers.add(value);
                    }
                }
            }
        }
        // Bit i of defaultTriggers maps to TriggerType value i, with the same unsigned bound.
        int defaultValue = defaultTriggers & 0xFF;
        for (int i = 0; i < defaultValue; i++) {
            if ((defaultTriggers & (byte) (1 << i)) != 0) {
                for (TriggerType value : TriggerType.values()) {
                    if (value.getValue() == i) {
                        if (value == TriggerType.TEMPERATURE_RECOVER) continue;
                        LogUtils.e("ConnectService", "add trigger type:" + value.name() + " " + value.getValue());
                        peripheral.mMTConnectionHandler.mTConnectionFeature.supportTriggers.add(value);
                    }
                }
            }
        }
    }

    /**
     * Three-byte form of the command 28 reply: bit i of autoTrigger maps to type value i + 16, of
     * sensorTriggers to i + 8 and of defaultTriggers to i. For example, autoTrigger 0x03 adds
     * types 16 and 17.
     */
    final void addTriggersFromData(byte autoTrigger, byte sensorTriggers, byte defaultTriggers) {
        // bytes are read as unsigned values
        int autoValue = autoTrigger;
        int sensorValue = sensorTriggers;
        int defaultValue = defaultTriggers;
        if (autoValue < 0)
            autoValue += 256;
        if (sensorValue < 0)
            sensorValue += 256;
        if (defaultValue < 0)
            defaultValue += 256;
        LogUtils.e("ConnectService", "add trigger data:" + autoValue + " " + sensorValue + " " + defaultValue);

        for (int i = 0; i < autoValue; i++) {
            // (byte)(1 << 7) is -128, and its int form keeps bit 7 set, so values up to 255 test
            // all eight bits; for i from 8 to 31 the cast yields 0 and nothing matches.
            if ((autoValue & (byte) (1 << i)) != 0) {
                for (TriggerType value : TriggerType.values()) {
                    if (value.getValue() == i + 16) {
                        if (value == TriggerType.TEMPERATURE_RECOVER) continue;
                        LogUtils.e("ConnectService", "add trigger type: i=" + i + " " + value.name() + " " + value.getValue());
                        peripheral.mMTConnectionHandler.mTConnectionFeature.supportTriggers.add(value);
                    }
                }
            }
        }

        for (int i = 0; i < sensorValue; i++) {
            if ((sensorValue & (byte) (1 << i)) != 0) {
                for (TriggerType value : TriggerType.values()) {
                    if (value.getValue() == i + 8) {
                        if (value == TriggerType.TEMPERATURE_RECOVER) continue;
                        LogUtils.e("ConnectService", "add trigger type: i=" + i + " " + value.name() + " " + value.getValue());
                        peripheral.mMTConnectionHandler.mTConnectionFeature.supportTriggers.add(value);
                    }
                }
            }
        }
        for (int i = 0; i < defaultValue; i++) {
            if ((defaultValue & (byte) (1 << i)) != 0) {
                for (TriggerType value : TriggerType.values()) {
                    if (value.getValue() == i) {
                        if (value == TriggerType.TEMPERATURE_RECOVER) continue;
                        LogUtils.e("ConnectService", "add trigger type: i=" + i + " " + value.name() + " " + value.getValue());
                        peripheral.mMTConnectionHandler.mTConnectionFeature.supportTriggers.add(value);
                    }
                }
            }
        }
    }

    /**
     * Handles command 41 replies. When the second byte is 3 the reply only acknowledges a write:
     * byte 3 names the field and byte 4 is zero on success. Otherwise byte 3 selects which field
     * was read. The slot handler's frame model map must hold a LineBeaconModel under
     * FrameLineBeacon.
     */
    void handleLineBeaconData(byte[] frame) {
        if (frame[1] == 3) {
            if (frame[3] == 0)
                LogUtils.e("setLineBeacon", frame[4] == 0 ? "hwid vendory_key__success" : "hwid vendory_key__fail");
            else if (frame[3] == 2)
                LogUtils.e("setLineBeacon", frame[4] == 0 ? "lot_key__success" : "lot_key__fail");
            return;
        }
        if (frame[3] == 1) {
            hasHwidData = true;
            // Nine bytes from index 4 become 18 hex characters. The first 10 (5 bytes) are the
            // hwid and the remaining 8 (4 bytes) are the vendor key. Arrays.copyOfRange pads with
            // zeros when the reply is shorter than 13 bytes.
            byte[] data = Arrays.copyOfRange(frame, 4, 4 + 9);
            String content = Tools.bytesToHexString(data);
            String hwid = content.substring(0, 10);
            String vendorKey = content.substring(10);
            LogUtils.e("hwid_verdor_data", content + " ,hwid: " + hwid + " ,verdor_key " + vendorKey);

            ((LineBeaconModel) peripheral.mMTConnectionHandler.getMtSlotHandler().getSlotFrameModelMap().get(FrameType.FrameLineBeacon)).setHwid(hwid);
            ((LineBeaconModel) peripheral.mMTConnectionHandler.getMtSlotHandler().getSlotFrameModelMap().get(FrameType.FrameLineBeacon)).setVendorKey(vendorKey);
        }
        if (frame[3] == 3) {
            hasLotKeyData = true;
            // Eight bytes from index 4 give a 16-character lot key, zero-padded by copyOfRange on
            // a short reply.
            String content = Tools.bytesToHexString(Arrays.copyOfRange(frame, 4, 12));
            LogUtils.e("hwid_verdor_data", ",lot_key: " + content);
            ((LineBeaconModel) peripheral.mMTConnectionHandler.getMtSlotHandler().getSlotFrameModelMap().get(FrameType.FrameLineBeacon)).setLotKey(content);
        }
        // Both flags are needed because the two fields arrive as separate replies, in either
        // order.
        if (hasLotKeyData && hasHwidData) {
            mainHandler.removeCallbacks(lineBeaconTimeoutTask);
            hasHwidData = false;
            hasLotKeyData = false;
        }

    }

    /**
     * Sends the two read commands built by FrameUtils and arms the line-beacon timeout; the
     * replies arrive through command 41.
     */
    final void readLineBeaconSlots() {
        byte[][] lineBeaconData = FrameUtils.readlineBeaconSlotData();
        sendEncrypted(lineBeaconData[0]);
        sendEncrypted(lineBeaconData[1]);
        mainHandler.postDelayed(lineBeaconTimeoutTask, 10000L);
    }

    /**
     * Cancels the timeout of one step. States without a case, such as 0, stateConnected,
     * stateCompleted and stateReadLineBeacon, cancel nothing.
     */
    private void removeTimeout(int state) {
        switch (state) {
            case stateConnecting:
                mainHandler.removeCallbacks(connectTimeoutTask);
                break;
            case stateReadingInfo:
                mainHandler.removeCallbacks(readInfoTimeoutTask);
                break;
            case stateDeviceValidate:
                mainHandler.removeCallbacks(validateTimeoutTask);
                break;
            case stateSyncTime:
                mainHandler.removeCallbacks(syncTimeTimeoutTask);
                break;
            case statePasswordValidate:
                mainHandler.removeCallbacks(passwordTimeoutTask);
                break;
            case stateReadConnectable:
                mainHandler.removeCallbacks(connectableTimeoutTask);
                break;
            case stateReadFeature:
                mainHandler.removeCallbacks(featureTimeoutTask);
                break;
            case stateReadFrames:
                mainHandler.removeCallbacks(framesTimeoutTask);
                break;
            case stateReadTriggers:
                mainHandler.removeCallbacks(triggersTimeoutTask);
                break;
            case stateReadSensors:
                mainHandler.removeCallbacks(sensorsTimeoutTask);
                break;
        }
    }

    /**
     * Allocates one four-field row per slot. For each slot index it then writes that index to the
     * active-slot characteristic and queues four reads. GattCallback files each read result under
     * curSlot, which it sets when the slot write is acknowledged, so a row is filled correctly
     * only if the manager completes each write before the reads queued after it.
     */
    public void readSlotData(BluetoothGatt gatt) {
        final int count = peripheral.mMTConnectionHandler.mTConnectionFeature.getSlotAtitude();
        final String address = gatt.getDevice().getAddress();
        slotData = new byte[count][4][];
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < count; i++) {
                    BaseBleManager.getInstance().writeCharacteristic(address, GattUuids.CONFIG_SERVICE_UUID, GattUuids.ACTIVE_SLOT_CHARACTER_UUID, new byte[]{(byte) i});
                    BaseBleManager.getInstance().readCharacteristic(address, GattUuids.CONFIG_SERVICE_UUID, GattUuids.RADIO_TX_POWER_CHARACTER_UUID);
                    BaseBleManager.getInstance().readCharacteristic(address, GattUuids.CONFIG_SERVICE_UUID, GattUuids.ADV_TX_POWER_CHARACTER_UUID);
                    BaseBleManager.getInstance().readCharacteristic(address, GattUuids.CONFIG_SERVICE_UUID, GattUuids.ADV_INTERVAL_CHARACTER_UUID);
                    BaseBleManager.getInstance().readCharacteristic(address, GattUuids.CONFIG_SERVICE_UUID, GattUuids.ADV_SLOT_DATA_CHARACTER_UUID);
                }
            }
        });

    }

    /**
     * Ends the connection on request. It cancels the current step's timeout, returns to idle 0 and
     * also cancels the connect timeout for states that removeTimeout maps elsewhere. It uses the
     * parameter's address, not the current peripheral field.
     */
    public void disconnect(final MTPeripheral peripheral) {
        removeTimeout(connectState);
        connectState = 0;
        bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
        peripheralMap.remove(formatMac(peripheral.mMTFrameHandler.getMac()));
        mainHandler.removeCallbacks(connectTimeoutTask);
        peripheral.mMTConnectionHandler.haveAccSet = false;
    }

    /**
     * Stores the listener and peripheral at once but starts the link only after a 10 ms delay on
     * the main thread. The delayed task reports through the listener field, so a second call
     * within the delay reports to the newer listener.
     */
    public void connect(final MTPeripheral peripheral, final ConnectionStatueListener connectionListener) {
        this.connectionListener = connectionListener;
        this.peripheral = peripheral;
        retryCount = 0;
        isSyncing = false;
        isReconnecting = false;
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LogUtils.e("Connecting 1 " + peripheral.mMTFrameHandler.getMac() + " CONNECT_STATE: " + connectState);
                // When a connect is already in flight or established, the call changes only the
                // fields set above.
                if ((connectState == stateConnecting || connectState == stateConnected))
                    return;
                LogUtils.e("Connecting 2 " + peripheral.mMTFrameHandler.getMac() + " CONNECT_STATE: " + connectState);
                peripheralMap.put(formatMac(peripheral.mMTFrameHandler.getMac()), peripheral);
                connectCountMap.put(peripheral.mMTFrameHandler.getMac(), 1);
                ConnectService.this.connectionListener.onUpdateConnectionStatus(ConnectionStatus.CONNECTING, null);
                // Frames, system info and triggers from an earlier connection are cleared so the
                // sequence rebuilds them.
                peripheral.mMTConnectionHandler.allFrames.clear();
                peripheral.mMTConnectionHandler.systeminfos.clear();
                peripheral.mMTConnectionHandler.triggers.clear();
                peripheral.mMTConnectionHandler.getMtSensorHandler().setOperate(false);
                bleManager.connect(ConnectService.this, peripheral.mMTFrameHandler.getMac());
                // The connect timeout and stateConnecting are set in the same main-thread task, so
                // no posted callback sees one without the other.
                mainHandler.postDelayed(connectTimeoutTask, connectTimeout);
                connectState = stateConnecting;
                hasSensorSlot = false;
            }
        }, 10);
    }

    MTPeripheral getPeripheral(String mac) {
        return peripheralMap.get(formatMac(mac));
    }

    /**
     * Command 28; its reply fills supportTriggers through addTriggers or addTriggersFromData.
     */
    public void requestAdvertiseSettings() {
        sendEncrypted(Tools.getWriteData((byte) 28, new byte[]{0}));
    }

    private final BleGattListener gattCallback = new GattCallback(this);

    public void readSystemInfo(BluetoothGatt gatt) {
        BaseBleManager.getInstance().readCharacteristic(gatt.getDevice().getAddress(), GattUuids.CONFIG_SERVICE_UUID, GattUuids.CAPABILITIES_CHARACTER_UUID);
    }

    /**
     * Wraps the payload as command 10. The sequence sends the current Unix time in seconds through
     * it, and the command 10 reply moves on to the connectable query.
     */
    public void sendSetTriggerCommand(byte[] payload) {
        sendEncrypted(Tools.getWriteData((byte) 10, payload));
    }

    /**
     * Encrypts with the session key from the connection handler and writes to the communication
     * characteristic of the gatt stored at device validation. Any exception is printed and the
     * command is dropped without a callback.
     */
    public void sendEncrypted(byte[] byteSend) {
        try {
            byte[] encrypt = AESTools.encrypt(peripheral.mMTConnectionHandler.getAesKey(), byteSend);
            BaseBleManager.getInstance().writeCharacteristic(peripheral.mMTConnectionHandler.getGatt().getDevice().getAddress(), Constants.COMMUI_SERVICE_UUID, Constants.COMMUI_CHARACTER_UUID, encrypt);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Command 66; only VERSION2_5_X devices request it, after the reply for the last trigger slot.
     */
    public void requestBroadcastRate() {
        sendEncrypted(Tools.getWriteData((byte) 66, new byte[]{0}));
    }

    /**
     * Command 22; its reply sets isConnectable and, in stateReadConnectable, starts the
     * capabilities read.
     */
    public void requestConnectable() {
        sendEncrypted(Tools.getWriteData((byte) 22, new byte[]{0}));
    }

    /**
     * Only photoresistance, PIR and vibration slots need the sensor step. With none, the sequence
     * completes here; otherwise the time-zone command is sent and its command 58 reply calls
     * notifyCompleted.
     */
    public void readSensors() {
        for (FrameType frameType : peripheral.mMTConnectionHandler.mTConnectionFeature.getSupportedSlots()) {
            switch (frameType) {
                case FramePhotoresistance:
                case FramePIRSensor:
                case FrameVibration:
                    hasSensorSlot = true;
                    break;
            }
        }
        //无sensor通道
        if (!hasSensorSlot) {
            mainHandler.removeCallbacks(sensorsTimeoutTask);
            if (connectionListener != null) {
                // Without a listener, connectState stays unchanged.
                connectionListener.onUpdateConnectionStatus(ConnectionStatus.COMPLETED, null);
                connectState = stateCompleted;
            }
            return;
        }
        sendEncrypted(FrameUtils.setTimeZone());
    }


    /**
     * Sends one command 24 for each slot index from 0 to count - 1. Each reply adds a Trigger, and
     * the reply for the last index advances the sequence.
     */
    public void readTriggers() {
        int count = peripheral.mMTConnectionHandler.mTConnectionFeature.getSlotAtitude();
        for (int i = 0; i < count; i++) {
            sendEncrypted(Tools.getWriteData((byte) 24, new byte[]{(byte) i}));
        }
    }

    public ConnectService() {
    }

    /**
     * Gives in-process clients bound through onBind direct access to this instance.
     */
    public class LocalBinder extends Binder {
        public ConnectService getService() {
            return ConnectService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is created for each bind, and each one returns the same service.
        return new LocalBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initBleManager();
    }

    @Override
    public void onDestroy() {
        LogUtils.e("ConnectService onDestroy()");
        // Passing null removes every pending timeout and posted task, so none of them runs against
        // a destroyed service.
        mainHandler.removeCallbacksAndMessages(null);
        // Detaching the listener stops the shared BLE manager from calling back into this
        // instance.
        bleManager.setGattListener(null);
        super.onDestroy();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
}
