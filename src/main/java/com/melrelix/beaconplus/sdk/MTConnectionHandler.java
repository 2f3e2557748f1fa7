/*
 * Drives one connected beacon: commands are AES-encrypted with a 16-byte key and written to a
 * command characteristic, slot settings go to configuration characteristics through
 * BaseBleManager, and each reply of at least 16 bytes handed to connectionListener.onReceiveData
 * is dispatched on its third byte. Requests that await an acknowledgement queue their callback in
 * operationCallbacks, or in alarmTimeCallbacks for alarm periods, and usually arm a Runnable on a
 * main-looper Handler. The matching reply pops the oldest entry and cancels that Runnable;
 * otherwise the Runnable fails the request. Sensor and sterilization queries each share one
 * callback field, so every call replaces the previous target.
 */
package com.melrelix.beaconplus.sdk;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import com.melrelix.beaconplus.sdk.Utils.AESTools;
import com.melrelix.beaconplus.sdk.Utils.FrameUtils;
import com.melrelix.beaconplus.sdk.Utils.LogUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.base.BaseBleManager;
import com.melrelix.beaconplus.sdk.constants.Constants;
import com.melrelix.beaconplus.sdk.enums.ConnectState;
import com.melrelix.beaconplus.sdk.enums.Connectable;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.enums.LineBeaconEnum;
import com.melrelix.beaconplus.sdk.enums.PasswordState;
import com.melrelix.beaconplus.sdk.enums.TriggerType;
import com.melrelix.beaconplus.sdk.enums.Version;
import com.melrelix.beaconplus.sdk.exception.MTException;
import com.melrelix.beaconplus.sdk.frames.AltBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.DeviceInfoFrame;
import com.melrelix.beaconplus.sdk.frames.IBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.LineBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.MinewFrame;
import com.melrelix.beaconplus.sdk.frames.UidFrame;
import com.melrelix.beaconplus.sdk.frames.UrlFrame;
import com.melrelix.beaconplus.sdk.interfaces.MTCOperationCallback;
import com.melrelix.beaconplus.sdk.interfaces.MTSensorOperateCallback;
import com.melrelix.beaconplus.sdk.interfaces.MTWriteOperateCallback;
import com.melrelix.beaconplus.sdk.interfaces.MtConnectionHandlerListener;
import com.melrelix.beaconplus.sdk.interfaces.SetTriggerListener;
import com.melrelix.beaconplus.sdk.interfaces.WriteOTAListener;
import com.melrelix.beaconplus.sdk.model.AccModel;
import com.melrelix.beaconplus.sdk.model.MTSensorModel;
import com.melrelix.beaconplus.sdk.model.SensorAPModel;
import com.melrelix.beaconplus.sdk.model.SensorHTModel;
import com.melrelix.beaconplus.sdk.model.SensorMAGModel;
import com.melrelix.beaconplus.sdk.model.SensorPIRModel;
import com.melrelix.beaconplus.sdk.model.SensorSixAxisModel;
import com.melrelix.beaconplus.sdk.model.SensorSterilizationModel;
import com.melrelix.beaconplus.sdk.model.SensorTempModel;
import com.melrelix.beaconplus.sdk.model.SensorTimeModel;
import com.melrelix.beaconplus.sdk.model.Trigger;
import com.melrelix.beaconplus.sdk.model.VibrationSensorModel;
import com.melrelix.beaconplus.sdk.model.VibrationStatusModel;
import com.melrelix.beaconplus.sdk.model.paramemodel.AccParamsModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressWarnings("ALL")
public class MTConnectionHandler {

    /**
     * Connection whose device address every write uses, set through setGatt. writeEncrypted skips
     * sending while it is null, but writeFrameAdvParams and writeSlotFrame call gatt.getDevice()
     * directly.
     */
    private BluetoothGatt gatt;
    /**
     * Only ConnectionStateConnected lets writeEncrypted send anything; any other state routes the
     * write to onWriteData(false).
     */
    private ConnectState connectState;
    /**
     * Device capabilities read by trigger building, connectable updates, password state and the
     * HT/temperature history decoding; it must be assigned before any of those run.
     */
    public MTConnectionFeature mTConnectionFeature;
    /**
     * Key for AESTools.encrypt: setAesKey fills it from index 0 and setAesKeyTail overwrites bytes
     * 8 to 15, so a key can be assembled from two 8-byte halves.
     */
    private byte[] aesKey = new byte[16];
    /**
     * Device facts keyed by Constants names; powerOff reads the model number from here and a 0x4D
     * reply stores the device name here.
     */
    public Map<String, String> systeminfos = new HashMap<>();
    /**
     * Frames indexed by slot number: writeSlotFrame replaces the entry at its slot, and
     * updateConnectable reads entries 0 to 5 by index, so the list must already hold at least six
     * entries.
     */
    public List<MinewFrame> allFrames = new ArrayList<>();
    public List<Integer> allBroadcastRates = new ArrayList<>();
    public Map<String, MinewFrame> connFrames = new HashMap<>();
    /**
     * One trigger per slot, indexed like allFrames; setTriggerCondition replaces by slot with
     * LinkedList.set, so the entry for that slot must already exist.
     */
    public LinkedList<Trigger> triggers = new LinkedList<Trigger>();

    /**
     * FIFO of callbacks waiting for an acknowledgement. Replies carry no request id, so each
     * acknowledgement completes the oldest entry; several requests in flight pair correctly only
     * if the device answers in the order they were sent.
     */
    private LinkedList<MTCOperationCallback> operationCallbacks = new LinkedList<>();
    /**
     * setAlarmTime queues its one callback three times, one entry per period reply; tags 0x3B and
     * 0x3D each pop an entry, and 0x3F pops the last one and reports.
     */
    private LinkedList<MTCOperationCallback> alarmTimeCallbacks = new LinkedList<>();
    // A failure of the first or second alarm period, reported with the third reply.
    private MTException alarmTimeError;
    /**
     * Bound to the main looper, so every timeout Runnable and the 500 ms delayed acknowledgements
     * run on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * isModifyingPassword and isResettingFactory mark requests whose acknowledgement is taken
     * through takeOperationCallback, which clears both flags and cancels operationTimeoutTask.
     */
    private boolean isModifyingPassword;
    private boolean isResettingFactory;
    private PasswordState passwordState;
    private boolean isPendingOperation;
    /**
     * Set by updateByOTA and cleared only by otaTimeoutTask.
     */
    public boolean isOTA;
    public boolean haveAccSet;
    public int broadCastRate;
    public AccModel accModel;
    /**
     * Shared by inquireAccValue, inquireAlarmTime and both vibration queries; each call overwrites
     * it, and replies and the acc/sensor timeouts report to whichever callback was set last.
     */
    private MTSensorOperateCallback sensorCallback;
    /**
     * Result target for sterilization queries and history clearing; only sterilizationTimeoutTask
     * resets it to null.
     */
    private MTSensorOperateCallback sterilizationCallback;
    /**
     * Receives the tag 0x17 reply for the latest setTriggerCondition; no timeout guards it.
     */
    private SetTriggerListener setTriggerListener;
    private WriteOTAListener otaListener;
    public SensorSterilizationModel sensorSterilizationModel;

    /**
     * Fails the oldest queued callback with code 62008 when a request's timer runs out. One
     * Runnable instance serves every request, so handler.removeCallbacks(operationTimeoutTask)
     * cancels all pending posts at once, while each post that fires consumes one queue entry. The
     * password, reset and pending flags are cleared first so a late reply is not treated as part
     * of those flows. LinkedList.removeFirst throws NoSuchElementException if the queue is already
     * empty.
     */
    private Runnable operationTimeoutTask = new Runnable() {
        @Override
        public void run() {
            isModifyingPassword = false;
            isResettingFactory = false;
            isPendingOperation = false;
            MTCOperationCallback callback = operationCallbacks.removeFirst();
            MTException e = new MTException(62008L, "Timeout");
            if (null != callback)
                callback.onOperation(false, e);
        }
    };
    /**
     * Reports a bare MTSensorModel with success false to the current sensorCallback; the callback
     * is kept, so a late reply still reaches it afterwards.
     */
    private final Runnable sensorTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (null != sensorCallback) {
                MTSensorModel model = new MTSensorModel();
                model.setSuccess(false);
                sensorCallback.onResult(model);
            }
        }
    };
    /**
     * Fails the alarm-time request with code 62008, then clears the queue so late 0x3B, 0x3D and
     * 0x3F replies hit their size checks and are dropped. All three entries hold the same
     * callback, so removing one and clearing the rest reports exactly once.
     */
    private Runnable alarmTimeoutTask = new Runnable() {
        @Override
        public void run() {
            MTCOperationCallback callback = alarmTimeCallbacks.removeFirst();
            alarmTimeCallbacks.clear();
            MTException e = new MTException(62008L, "Timeout");
            if (null != callback)
                callback.onOperation(false, e);
        }
    };
    /**
     * Same as sensorTimeoutTask but delivers an AccModel, matching the type inquireAccValue
     * returns; only a tag 0x44 reply carrying data cancels it.
     */
    private Runnable accTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (null != sensorCallback) {
                AccModel model = new AccModel();
                model.setSuccess(false);
                sensorCallback.onResult(model);
            }
        }
    };
    /**
     * Tag -2 marks a timeout, against -1 for a failure reported by the device in the 0x48 and 0x4B
     * replies. Nulling the callback makes later sterilization replies skip delivery.
     */
    private Runnable sterilizationTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (null != sterilizationCallback) {
                SensorSterilizationModel model = new SensorSterilizationModel();
                model.setSuccess(false);
                model.setTag(-2);
                sterilizationCallback.onResult(model);
                sterilizationCallback = null;
            }
        }
    };
    /**
     * Clears isOTA and reports failure; otaListener is assigned by updateByOTA just before this
     * Runnable is posted.
     */
    private final Runnable otaTimeoutTask = new Runnable() {
        @Override
        public void run() {
            isOTA = false;
            otaListener.onWriteOTA(false);
        }
    };
    /**
     * Runs with no effect, so a name query that gets no answer simply leaves systeminfos
     * unchanged.
     */
    private Runnable queryNameTimeoutTask = new Runnable() {
        @Override
        public void run() {
        }
    };

    /**
     * Gives MTSensorHandler and MTSlotHandler a path to writeEncrypted, so their commands go out
     * with this connection's key and gatt.
     */
    MTWriteOperateCallback writeOperateCallback = new MTWriteOperateCallback() {
        @Override
        public void onWrite(byte[] bytes) {
            writeEncrypted(bytes);
        }
    };
    /**
     * Receives each incoming reply. The third byte is the reply tag, and for several tags the
     * second byte separates a closing status frame (0x02) from a data frame. Replies are matched
     * to requests only by tag and queue order.
     */
    private MtConnectionHandlerListener connectionListener = new MtConnectionHandlerListener() {

        @Override
        public void onReceiveData(byte[] bytes) {

            // Branches read fixed offsets up to index 14, so shorter frames are dropped before any
            // indexing.
            if (bytes.length < 16) return;
            LogUtils.e("onReceiveData ", "bytes " + Arrays.toString(bytes));
            // Tag 0x15 with leading bytes 0x01 0x02 acknowledges the oldest queued request; a
            // status other than 0 or 1 consumes the callback without reporting. pollFirst returns
            // null on an empty queue, hence the null checks.
            if (bytes[0] == 0x01 && bytes[1] == 0x02 && bytes[2] == 0x15) {
                MTCOperationCallback callback = operationCallbacks.pollFirst();
                handler.removeCallbacks(operationTimeoutTask);
                if (bytes[3] == 0 && null != callback) {
                    callback.onOperation(true, null);
                } else if (bytes[3] == 1 && null != callback) {
                    MTException e = new MTException(62009L, "Failed");
                    callback.onOperation(false, e);
                }
            } else if (bytes[1] == 0x02 && bytes[2] == 0x14) {
                MTCOperationCallback callback = operationCallbacks.pollFirst();
                handler.removeCallbacks(operationTimeoutTask);
                if (bytes[3] == 0 && null != callback) {
                    callback.onOperation(true, null);
                } else if (null != callback) {
                    MTException e = new MTException(62009L, "Failed");
                    callback.onOperation(false, e);
                }
            } else if (bytes[2] == 0x0C) {
                if (bytes[1] == 0x02) {
                    sensorHandler.getOnSensorOperateCallback().onResult(null);
                    sensorHandler.setOperate(false);
                } else if (bytes[1] == 0x09) {
                    int date = Tools.bytesToInt(Arrays.copyOfRange(bytes, 3, 7));
                    byte[] temperature = Arrays.copyOfRange(bytes, 7, 9);
                    byte[] humidity = Arrays.copyOfRange(bytes, 9, 11);
                    // Each reading is the signed first byte as whole part plus the unsigned second
                    // byte over 256, rounded to two places: 0x19 0x80 gives 25 + 128/256 = 25.50,
                    // and 0xFE 0x40 gives -2 + 64/256 = -1.75.
                    String tempS = String.format(Locale.US, "%.2f", (temperature[0] + (temperature[1] & 0xFF) / 256f));
                    String humS = String.format(Locale.US, "%.2f", humidity[0] + (humidity[1] & 0xFF) / 256f);
                    // A record is dropped without any callback when the date and both readings are
                    // zero, or when either reading is the pair -128, 0x00.
                    boolean isSleepMode = date == 0 && temperature[0] + (temperature[1] & 0xFF) / 256f == 0
                            && humidity[0] + (humidity[1] & 0xFF) / 256f == 0;
                    if (temperature[0] == (byte) -128 && temperature[1] == 0x00) isSleepMode = true;
                    if (humidity[0] == (byte) -128 && humidity[1] == 0x00) isSleepMode = true;
                    if (isSleepMode) return;


                    // The first HT or temperature type found in getSupportedSlots decides the
                    // model: with [FrameTempSensor, FrameHTSensor] a SensorTempModel is built and
                    // humidity is ignored; with neither type present the record is dropped.
                    List<FrameType> slotList = mTConnectionFeature.getSupportedSlots();
                    boolean isHTSlot = false;
                    boolean isTempSlot = false;
                    for (FrameType frameType : slotList) {
                        if (frameType == FrameType.FrameHTSensor) {
                            isHTSlot = true;
                            break;
                        }
                        if (frameType == FrameType.FrameTempSensor) {
                            isTempSlot = true;
                            break;
                        }
                    }
                    MTSensorModel model;
                    if (isHTSlot) {
                        model = new SensorHTModel();
                        ((SensorHTModel) model).setDate(date);
                        ((SensorHTModel) model).setTemperature(Float.parseFloat(tempS));
                        ((SensorHTModel) model).setHumidity(Float.parseFloat(humS));
                    } else if (isTempSlot) {
                        model = new SensorTempModel();
                        ((SensorTempModel) model).setDate(date);
                        ((SensorTempModel) model).setTemperature(Float.parseFloat(tempS));
                    } else return;

                    sensorHandler.getOnSensorOperateCallback().onResult(model);

                }

            } else if (bytes[2] == 0x33) {

                if (bytes[1] == 0x02) {
                    sensorHandler.getOnSensorOperateCallback().onResult(null);
                    sensorHandler.setOperate(false);
                } else if (bytes[1] == 0x07) {
                    int date = Tools.bytesToInt(Arrays.copyOfRange(bytes, 3, 7));
                    byte[] temperature = Arrays.copyOfRange(bytes, 7, 9);
                    String tempS = String.format(Locale.US, "%.2f", (temperature[0] + (temperature[1] & 0xFF) / 256f));
                    SensorTempModel model = new SensorTempModel();
                    model.setDate(date);
                    model.setTemperature(Float.parseFloat(tempS));
                    sensorHandler.getOnSensorOperateCallback().onResult(model);

                }
            } else if ((bytes[2] & 0xFF) == 0x2A) {
                LogUtils.e("onReceiveData ", "SIX_AXIS " + Arrays.toString(bytes));
                SensorSixAxisModel model;
                if (bytes[1] == 0x02) {
                    sensorHandler.getOnSensorOperateCallback().onResult(null);
                    sensorHandler.setOperate(false);
                    return;
                } else if (bytes[1] == 0x0C) {
                    model = new SensorSixAxisModel();
                    int date = Tools.bytesToInt(Arrays.copyOfRange(bytes, 4, 8));

                    // Selector 0xAC fills the A_ axes from the 8.8 decode; if all three whole
                    // parts are -128 they become Double.MIN_VALUE, the smallest positive double.
                    if (bytes[3] == (byte) 0xAC) {
                        byte[] XAxis = Arrays.copyOfRange(bytes, 8, 10);
                        byte[] YAxis = Arrays.copyOfRange(bytes, 10, 12);
                        byte[] ZAxis = Arrays.copyOfRange(bytes, 12, 14);

                        double x = XAxis[0] + (XAxis[1] & 0xFF) / 256f;
                        double y = YAxis[0] + (YAxis[1] & 0xFF) / 256f;
                        double z = ZAxis[0] + (ZAxis[1] & 0xFF) / 256f;

                        if ((int) x == -128 && (int) y == -128 && (int) z == -128) {
                            x = y = z = Double.MIN_VALUE;
                        }
                        model.setA_XAxis(x);
                        model.setA_YAxis(y);
                        model.setA_ZAxis(z);
                    } else if (bytes[3] == (byte) 0xDE) {
                        byte[] XAxis = Arrays.copyOfRange(bytes, 8, 10);
                        byte[] YAxis = Arrays.copyOfRange(bytes, 10, 12);
                        byte[] ZAxis = Arrays.copyOfRange(bytes, 12, 14);

                        double dx = XAxis[0] + (XAxis[1] & 0xFF) / 256f;
                        double dy = YAxis[0] + (YAxis[1] & 0xFF) / 256f;
                        double dz = ZAxis[0] + (ZAxis[1] & 0xFF) / 256f;

                        if ((int) dx == -128 && (int) dy == -128 && (int) dz == -128) {
                            dx = dy = dz = Double.MIN_VALUE;
                        }

                        model.setD_XAxis(dx / 57.3);
                        model.setD_YAxis(dy / 57.3);
                        model.setD_ZAxis(dz / 57.3);
                    } else if (bytes[3] == (byte) 0xD2) {
                        byte[] XAxis = Arrays.copyOfRange(bytes, 8, 10);
                        byte[] YAxis = Arrays.copyOfRange(bytes, 10, 12);
                        byte[] ZAxis = Arrays.copyOfRange(bytes, 12, 14);

                        double dx = Tools.twoBytesToInt2ForSixAxis(new byte[]{XAxis[0], XAxis[1]}) / 100.0;
                        double dy = Tools.twoBytesToInt2ForSixAxis(new byte[]{YAxis[0], YAxis[1]}) / 100.0;
                        double dz = Tools.twoBytesToInt2ForSixAxis(new byte[]{ZAxis[0], ZAxis[1]}) / 100.0;
                        if ((int) dx == -128 && (int) dy == -128 && (int) dz == -128) {
                            dx = dy = dz = Double.MIN_VALUE;
                        }
                        model.setD_XAxis(dx / 57.3);
                        model.setD_YAxis(dy / 57.3);
                        model.setD_ZAxis(dz / 57.3);
                    }
                    model.setDate(date);
                } else return;
                sensorHandler.getOnSensorOperateCallback().onResult(model);
            } else if ((bytes[2] & 0xFF) == 0x2D) {
                SensorMAGModel model;
                if (bytes[1] == 0x02) {
                    sensorHandler.getOnSensorOperateCallback().onResult(null);
                    sensorHandler.setOperate(false);
                    return;
                } else if (bytes[1] == 0x0B) {
                    int date = Tools.bytesToInt(Arrays.copyOfRange(bytes, 3, 7));
                    model = new SensorMAGModel();
                    byte[] XAxis = Arrays.copyOfRange(bytes, 7, 9);
                    byte[] YAxis = Arrays.copyOfRange(bytes, 9, 11);
                    byte[] ZAxis = Arrays.copyOfRange(bytes, 11, 13);

                    double x = XAxis[0] + (XAxis[1] & 0xFF) / 256f;
                    double y = YAxis[0] + (YAxis[1] & 0xFF) / 256f;
                    double z = ZAxis[0] + (ZAxis[1] & 0xFF) / 256f;

                    if ((int) x == -128 && (int) y == -128 && (int) z == -128) {
                        x = y = z = Double.MIN_VALUE;
                    }
                    model.setDate(date);
                    model.setXAxis(x * 10);
                    model.setYAxis(y * 10);
                    model.setZAxis(z * 10);

                } else return;


                sensorHandler.getOnSensorOperateCallback().onResult(model);

            } else if ((bytes[2] & 0xFF) == 0x30) {

                SensorAPModel model;
                if (bytes[1] == 0x02) {
                    sensorHandler.getOnSensorOperateCallback().onResult(null);
                    sensorHandler.setOperate(false);
                    return;
                } else if (bytes[1] == 0x09) {
                    int date = Tools.bytesToInt(Arrays.copyOfRange(bytes, 3, 7));
                    model = new SensorAPModel();
                    byte[] pressure1 = Arrays.copyOfRange(bytes, 7, 9);
                    byte[] pressure2 = Arrays.copyOfRange(bytes, 9, 11);

                    double p1 = Integer.parseInt(Tools.bytesToHexString(pressure1), 16);
                    double p2 = Integer.parseInt(Tools.bytesToHexString(pressure2), 16);

                    double pressure = p1 + p2 / 65536f;

                    model.setPressure(pressure);
                    model.setDate(date);
                } else return;
                sensorHandler.getOnSensorOperateCallback().onResult(model);
            } else if (bytes[2] == 0x19) {
                int count = ((bytes[3] & 0xff) << 8 | bytes[4] & 0xff);
                LogUtils.e("count", Tools.bytesToHexString(bytes));
                LogUtils.e("count", count + "");
            } else if (bytes[2] == 0x49) {
                int count = ((bytes[3] & 0xff) << 8 | bytes[4] & 0xff);
                LogUtils.e("count", Tools.bytesToHexString(bytes));
                LogUtils.e("count", count + "");

            } else if (bytes[2] == 0x2B) {
                int count = ((bytes[3] & 0xff) << 8 | bytes[4] & 0xff);
                LogUtils.e("count", Tools.bytesToHexString(bytes));
                LogUtils.e("count", count + "");

            } else if (bytes[2] == 0x2E) {
                int count = ((bytes[3] & 0xff) << 8 | bytes[4] & 0xff);
                LogUtils.e("count", Tools.bytesToHexString(bytes));
                LogUtils.e("count", count + "");

            } else if (bytes[2] == 0x31) {
                int count = ((bytes[3] & 0xff) << 8 | bytes[4] & 0xff);
                LogUtils.e("count", Tools.bytesToHexString(bytes));
                LogUtils.e("count", count + "");

            } else if (bytes[2] == 0x1B) {
                MTCOperationCallback callback = operationCallbacks.removeFirst();
                handler.removeCallbacks(operationTimeoutTask);
                if (bytes[3] == 0) {
                    LogUtils.e("关机成功");
                    Tools.refreshDeviceCache(gatt);
                    callback.onOperation(true, null);
                } else if (bytes[3] == 1) {
                    LogUtils.e("关机失败");
                    MTException e = new MTException(62009L, "Failed");
                    callback.onOperation(false, e);


                }

            } else if (bytes[2] == 0x17) {
                int result = bytes[3];
                if (result == 0) {
                    setTriggerListener.onSetTrigger(true, null);
                } else {
                    MTException e = new MTException(62009L, "Failed");
                    setTriggerListener.onSetTrigger(false, e);
                }
            } else if (bytes[2] == 0x29) {
                MTCOperationCallback callback;
                if (bytes[1] == 03) {
                    switch (bytes[3]) {
                        case 0:
                            callback = slotHandler.getCallbacks().get(LineBeaconEnum.HWIDAndVendorKey);
                            if (bytes[4] == 0)
                                callback.onOperation(true, null);
                            else if (bytes[4] == 1)
                                callback.onOperation(false, null);
                            break;
                        case 2:
                            callback = slotHandler.getCallbacks().get(LineBeaconEnum.LotKey);
                            if (bytes[4] == 0)
                                callback.onOperation(true, null);
                            else if (bytes[4] == 1)
                                callback.onOperation(false, null);
                            break;
                    }
                }

            } else if (bytes[2] == 0x37) {
                VibrationSensorModel model = new VibrationSensorModel();
                model.setVibrationState(bytes[3]);
                model.setSuccess(true);
                sensorCallback.onResult(model);
                handler.removeCallbacks(sensorTimeoutTask);
            } else if (bytes[2] == 0x39) {
                VibrationStatusModel model = new VibrationStatusModel();
                model.setVibrationStatus(bytes[3]);
                model.setSuccess(true);
                sensorCallback.onResult(model);
                handler.removeCallbacks(sensorTimeoutTask);
            } else if (bytes[2] == 0x22) {
                int time = Tools.bytesToInt2(Arrays.copyOfRange(bytes, 4, 6));
                boolean repeatTrigger = bytes[3] == 1;
                SensorPIRModel model = new SensorPIRModel();
                model.setTime(time);
                model.setRepeatTrigger(repeatTrigger);
                sensorHandler.getOnSensorOperateCallback().onResult(model);
                sensorHandler.setOperate(false);
            } else if (bytes[2] == 0x21) {
                MTSensorModel model = new MTSensorModel();
                model.setSuccess(true);
                sensorHandler.getOnSensorOperateCallback().onResult(model);
                sensorHandler.setOperate(false);
            } else if ((bytes[2] & 0xFF) == 0x36) {
                if (operationCallbacks.size() == 0) return;
                MTCOperationCallback callback = operationCallbacks.removeFirst();
                handler.removeCallbacks(operationTimeoutTask);
                if (bytes[3] == 0) {
                    Tools.refreshDeviceCache(gatt);
                    callback.onOperation(true, null);
                } else if (bytes[3] == 1) {
                    MTException e = new MTException(62009L, "Failed");
                    callback.onOperation(false, e);
                }

            } else if ((bytes[2] & 0xFF) == 0x38) {
                if (operationCallbacks.size() == 0) return;
                MTCOperationCallback callback = operationCallbacks.removeFirst();
                handler.removeCallbacks(operationTimeoutTask);
                if (bytes[3] == 0) {
                    Tools.refreshDeviceCache(gatt);
                    callback.onOperation(true, null);
                } else if (bytes[3] == 1) {
                    MTException e = new MTException(62009L, "Failed");
                    callback.onOperation(false, e);
                }
            } else if ((bytes[2] & 0xFF) == 0x3A) {
                if (operationCallbacks.size() == 0) return;
                MTCOperationCallback callback = operationCallbacks.removeFirst();
                handler.removeCallbacks(operationTimeoutTask);
                LogUtils.e("jdoe", "SET_SENSOR_TIME " + Arrays.toString(bytes));
                if (bytes[3] == 0) {
                    Tools.refreshDeviceCache(gatt);
                    callback.onOperation(true, null);
                } else if (bytes[3] == 1) {
                    MTException e = new MTException(62009L, "Failed");
                    callback.onOperation(false, e);
                }
            } else if ((bytes[2] & 0xFF) == 0x3B) {
                // The first two alarm-time replies only pop their queue entry and keep a failure
                // for the third. The caller hears from the third reply (0x3F) or from
                // alarmTimeoutTask.
                if (alarmTimeCallbacks.size() == 0) return;
                alarmTimeCallbacks.removeFirst();
                LogUtils.e("jdoe", "SET_ALARM_TIME 1 " + Arrays.toString(bytes));
                // A status of 1 is kept in alarmTimeError, so a failing first period still fails
                // the whole request even when the third reply reports success.
                if (bytes[3] == 0) {
                    Tools.refreshDeviceCache(gatt);
                } else if (bytes[3] == 1) {
                    alarmTimeError = new MTException(62009L, "Failed");
                }
            } else if ((bytes[2] & 0xFF) == 0x3D) {
                if (alarmTimeCallbacks.size() == 0) return;
                alarmTimeCallbacks.removeFirst();
                LogUtils.e("jdoe", "SET_ALARM_TIME 2 " + Arrays.toString(bytes));
                if (bytes[3] == 0) {
                    Tools.refreshDeviceCache(gatt);
                } else if (bytes[3] == 1) {
                    alarmTimeError = new MTException(62009L, "Failed");
                }
            } else if ((bytes[2] & 0xFF) == 0x3F) {
                if (alarmTimeCallbacks.size() == 0) return;
                MTCOperationCallback callback = alarmTimeCallbacks.removeFirst();
                handler.removeCallbacks(alarmTimeoutTask);
                LogUtils.e("jdoe", "SET_ALARM_TIME 3 " + Arrays.toString(bytes));
                if (bytes[3] == 0) {
                    Tools.refreshDeviceCache(gatt);
                    callback.onOperation(alarmTimeError == null, alarmTimeError);
                } else if (bytes[3] == 1) {
                    MTException e = new MTException(62009L, "Failed");
                    callback.onOperation(false, e);
                }
            } else if ((bytes[2] & 0xFF) == 0x3C) {
                SensorTimeModel model = new SensorTimeModel();
                model.setSuccess(true);
                int timeSwitch = bytes[3];
                int startTime = Tools.bytesToInt(Arrays.copyOfRange(bytes, 4, 8));
                int endTime = Tools.bytesToInt(Arrays.copyOfRange(bytes, 8, 12));
                int startHour = startTime / 3600;
                int startMinute = (startTime % 3600) / 60;
                int endHour = endTime / 3600;
                int endMinute = (endTime % 3600) / 60;
                model.setStartTime(startHour, startMinute);
                model.setEndTime(endHour, endMinute);
                model.setTimeSwitch(timeSwitch);
                model.setTimeInterval(1);
                LogUtils.e("jdoe", "查询的时间1 " + Arrays.toString(bytes));
                if (sensorCallback != null) {
                    sensorCallback.onResult(model);
                }
            } else if ((bytes[2] & 0xFF) == 0x3E) {
                SensorTimeModel model = new SensorTimeModel();
                model.setSuccess(true);
                int timeSwitch = bytes[3];
                int startTime = Tools.bytesToInt(Arrays.copyOfRange(bytes, 4, 8));
                int endTime = Tools.bytesToInt(Arrays.copyOfRange(bytes, 8, 12));
                int startHour = startTime / 3600;
                int startMinute = (startTime % 3600) / 60;
                int endHour = endTime / 3600;
                int endMinute = (endTime % 3600) / 60;
                model.setStartTime(startHour, startMinute);
                model.setEndTime(endHour, endMinute);
                model.setTimeSwitch(timeSwitch);
                model.setTimeInterval(2);
                LogUtils.e("jdoe", "查询的时间2 " + Arrays.toString(bytes));
                if (sensorCallback != null) {
                    sensorCallback.onResult(model);
                }
            } else if ((bytes[2] & 0xFF) == 0x40) {
                handler.removeCallbacks(sensorTimeoutTask);
                SensorTimeModel model = new SensorTimeModel();
                model.setSuccess(true);
                int timeSwitch = bytes[3];
                int startTime = Tools.bytesToInt(Arrays.copyOfRange(bytes, 4, 8));
                int endTime = Tools.bytesToInt(Arrays.copyOfRange(bytes, 8, 12));
                int startHour = startTime / 3600;
                int startMinute = (startTime % 3600) / 60;
                int endHour = endTime / 3600;
                int endMinute = (endTime % 3600) / 60;
                model.setStartTime(startHour, startMinute);
                model.setEndTime(endHour, endMinute);
                model.setTimeSwitch(timeSwitch);
                model.setTimeInterval(3);
                LogUtils.e("jdoe", "查询的时间3 " + Arrays.toString(bytes));
                if (sensorCallback != null) {
                    sensorCallback.onResult(model);
                }
            } else if ((bytes[2] & 0xFF) == 0x41) {
                MTCOperationCallback callback = operationCallbacks.removeFirst();
                if (bytes[3] == 0) {
                    Tools.refreshDeviceCache(gatt);
                    callback.onOperation(true, null);
                } else if (bytes[3] == 1) {
                    MTException e = new MTException(62009L, "Failed");
                    callback.onOperation(false, e);
                }
            } else if ((bytes[2] & 0xFF) == 0x43) {
                MTCOperationCallback callback = operationCallbacks.pollFirst();
                handler.removeCallbacks(operationTimeoutTask);
                if (null != callback)
                    if (bytes[3] == 0) {
                        callback.onOperation(true, null);
                    } else {
                        MTException e = new MTException(62009L, "Failed");
                        callback.onOperation(false, e);
                    }
            } else if ((bytes[2] & 0xFF) == 0x44) {
                if (bytes[1] != (byte) 0x02) {
                    handler.removeCallbacks(accTimeoutTask);
                    int wakeupThreshold = Tools.bytesToInt2(Arrays.copyOfRange(bytes, 4, 6));
                    int wakeupDuration = Tools.bytesToInt(Arrays.copyOfRange(bytes, 6, 10));
                    LogUtils.e("jdoe", "查询Acc的值 1 odr " + Arrays.toString(bytes) + " 阈值 " + wakeupThreshold + " duration " + wakeupDuration);
                    if (null != sensorCallback) {
                        AccModel model = new AccModel();
                        model.setSuccess(true);
                        model.setOdr(bytes[3]);
                        model.setWakeupThreshold(wakeupThreshold);
                        model.setWakeupDuration(wakeupDuration);
                        sensorCallback.onResult(model);
                    }
                }

            } else if ((bytes[2] & 0xFF) == 0x46) {
                MTCOperationCallback callback = operationCallbacks.pollFirst();
                handler.removeCallbacks(operationTimeoutTask);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            if (bytes[3] == 0x00) {
                                callback.onOperation(true, null);
                            } else {
                                MTException e = new MTException(62009L, "Failed");
                                callback.onOperation(false, e);
                            }
                        }
                    }
                }, 500);
            } else if ((bytes[2] & 0xFF) == 0x47) {
                handler.removeCallbacks(sterilizationTimeoutTask);
                byte[] startByte = Arrays.copyOfRange(bytes, 3, 5);
                byte[] endByte = Arrays.copyOfRange(bytes, 5, 7);
                Tools.reverse(startByte);
                Tools.reverse(endByte);
                short startValue = Tools.byteArrayToShort(startByte);
                short endValue = Tools.byteArrayToShort(endByte);
                if (null != sterilizationCallback) {
                    SensorSterilizationModel model = new SensorSterilizationModel();
                    model.setSuccess(true);
                    model.setStartTemp(startValue);
                    model.setEndTemp(endValue);
                    sterilizationCallback.onResult(model);
                }
            } else if ((bytes[2] & 0xFF) == 0x48) {
                handler.removeCallbacks(sterilizationTimeoutTask);
                SensorSterilizationModel model = new SensorSterilizationModel();
                if (bytes[1] == 0x02 && bytes[3] == 0x01) {
                    model.setSuccess(false);
                    model.setTag(-1);

                } else {
                    model.setSuccess(true);
                    byte[] timeByte = Arrays.copyOfRange(bytes, 3, 7);
                    long time = Tools.bytesToLong(timeByte);
                    model.setTime(time);

                    byte[] temperatureByte = Arrays.copyOfRange(bytes, 7, 9);
                    Tools.reverse(temperatureByte);
                    int temperature = Tools.bytesToInt2(temperatureByte);
                    model.setSterilizationTemp(temperature);

                    byte[] countByte = Arrays.copyOfRange(bytes, 9, 11);
                    Tools.reverse(countByte);
                    int count = Tools.bytesToInt2(countByte);
                    model.setSterilizationCount(count);
                }
                if (null != sterilizationCallback) {
                    sterilizationCallback.onResult(model);
                }

            } else if ((bytes[2] & 0xFF) == 0x4B) {
                handler.removeCallbacks(sterilizationTimeoutTask);
                SensorSterilizationModel model = new SensorSterilizationModel();
                if (bytes[3] == 0) {
                    model.setSuccess(true);
                } else {
                    model.setTag(-1);
                    model.setSuccess(false);
                }
                if (null != sterilizationCallback) {
                    sterilizationCallback.onResult(model);
                }
            } else if ((bytes[2] & 0xFF) == 0x4D && bytes[14] == 0x00) {
                handler.removeCallbacks(queryNameTimeoutTask);
                byte[] deviceNameByte = Arrays.copyOfRange(bytes, 3, 14);
                String deviceName = Tools.hexStrToStr(Tools.bytesToHexString(deviceNameByte)).trim();
                systeminfos.put(Constants.deviceName, deviceName);
            } else if ((bytes[2] & 0xFF) == 0x4C) {
                MTCOperationCallback callback = operationCallbacks.pollFirst();
                handler.removeCallbacks(operationTimeoutTask);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            if (bytes[3] == 0x00) {
                                callback.onOperation(true, null);
                            } else {
                                MTException e = new MTException(62009L, "Failed");
                                callback.onOperation(false, e);
                            }
                        }
                    }
                }, 500);

            }
        }

        // writeEncrypted calls this when nothing could be sent; the body is empty, so such a write
        // ends without a report and the request waits for its timer, if it has one.
        @Override
        public void onWriteData(boolean success) {

        }
    };
    /**
     * Initialized after writeOperateCallback because field initializers run in textual order;
     * declared earlier, both handlers would receive null.
     */
    private final MTSensorHandler sensorHandler = new MTSensorHandler(writeOperateCallback);
    private MTSlotHandler slotHandler = new MTSlotHandler(writeOperateCallback);

    /**
     * Writes radio TX power, advertising TX power and advertising interval for the slot selected
     * through ACTIVE_SLOT, which writeSlotFrame writes first. Each power is cast to one byte,
     * keeping the low 8 bits, so -4 goes out as 0xFC; the interval goes through
     * Tools.toTwoByteArray.
     */
    private void writeFrameAdvParams(MinewFrame frame) {

        //set radio tx power
        int radioTxpower = frame.getRadiotxPower();
        byte[] powerBytes = new byte[1];
        powerBytes[0] = (byte) radioTxpower;
        BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(),
                GattUuids.CONFIG_SERVICE, GattUuids.RADIO_TX_POWER, powerBytes);

        //set adv tx power
        int advTxpower = frame.getAdvtxPower();
        byte[] advPowerBytes = new byte[1];
        advPowerBytes[0] = (byte) advTxpower;
        BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(),
                GattUuids.CONFIG_SERVICE, GattUuids.ADV_TX_POWER, advPowerBytes);

        //set adv interval
        int advInterval = frame.getAdvInterval();
        byte[] advIntervalBytes = Tools.toTwoByteArray(advInterval);
        BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(),
                GattUuids.CONFIG_SERVICE, GattUuids.ADV_INTERVAL, advIntervalBytes);
    }

    /**
     * Queues the callback and sends command 19 with the given payload; unlike modifyPassword it
     * arms no timer, so the caller posts one.
     */
    private void writeCommandWithCallback(byte[] commandData, MTCOperationCallback callback) {
        operationCallbacks.add(callback);
        byte[] writeCommandData = Tools.getWriteData((byte) 19, commandData);
        writeEncrypted(writeCommandData);
    }

    /**
     * Builds the trigger payload: slot number and type code, then the condition from
     * Tools.intToBytes, then, for device versions strictly above 2.0.0, four advertising bytes.
     */
    private byte[] buildTriggerData(Trigger trigger) {
        int curSlot = trigger.getCurSlot();
        TriggerType type = trigger.getTriggerType();
        int condition = trigger.getCondition();

        byte[] typeByte = new byte[2];
        typeByte[0] = (byte) curSlot;
        // A type not listed keeps the array default 0, the same code as MOTION_DETECT;
        // TRIGGER_SRC_NONE is sent as 0xFF.
        switch (type) {
            case MOTION_DETECT:
                typeByte[1] = (byte) 0;
                break;
            case TEMPERATURE_ABOVE_ALARM:
                typeByte[1] = (byte) 1;
                break;
            case TEMPERATURE_BELOW_ALARM:
                typeByte[1] = (byte) 2;
                break;
            case HUMIDITY_ABOVE_ALRM:
                typeByte[1] = (byte) 3;
                break;
            case HUMIDITY_BELOW_ALRM:
                typeByte[1] = (byte) 4;
                break;
            case LIGHT_ABOVE_ALRM:
                typeByte[1] = (byte) 5;
                break;
            case LIGHT_BELOW_ALARM:
                typeByte[1] = (byte) 11;
                break;
            case BTN_PUSH_EVT:
                typeByte[1] = (byte) 6;
                break;
            case BTN_RELEASE_EVT:
                typeByte[1] = (byte) 7;
                break;
            case BTN_STAP_EVT:
                typeByte[1] = (byte) 8;
                break;
            case BTN_DTAP_EVT:
                typeByte[1] = (byte) 9;
                break;
            case BTN_TTAP_EVT:
                typeByte[1] = (byte) 10;
                break;
            case FORCE_ABOVE_ALRM:
                typeByte[1] = (byte) 12;
                break;
            case FORCE_BELOW_ALRM:
                typeByte[1] = (byte) 13;
                break;
            case PIR_DETECT:
                typeByte[1] = (byte) 14;
                break;
            case TVOC_ABOVE_ALARM:
                typeByte[1] = (byte) 15;
                break;
            case TVOC_BELOW_ALARM:
                typeByte[1] = (byte) 16;
                break;
            case VIBRATION_DETECT:
                typeByte[1] = (byte) 17;
                break;
            case LEAKAGE_ALARM:
                typeByte[1] = (byte) 18;
                break;
            case TRIGGER_SRC_NONE:
                typeByte[1] = (byte) -1;
                break;

        }
        byte[] conditionByte = Tools.intToBytes(condition);


        byte[] broadCast = null;
        // Interval little-endian, then radio TX power, then 0 for always advertising or 1
        // otherwise: interval 1000, power -4 and always advertising give E8 03 FC 00.
        if (mTConnectionFeature.getVersion().getValue() > Version.VERSION2_0_0.getValue()) {
            int advInterval = trigger.getAdvInterval();
            byte[] rateByte = new byte[4];
            rateByte[0] = (byte) (advInterval & 0xff);
            rateByte[1] = (byte) (advInterval >> 8 & 0xff);
            rateByte[2] = (byte) trigger.getRadioTxpower();
            rateByte[3] = (byte) (trigger.isAlwaysAdvertising() ? 0 : 1);
            broadCast = rateByte;
        } else {
            broadCast = new byte[0];
        }
        // At exactly version 2.0.0 the four advertising bytes are omitted, since both checks use a
        // strict greater-than.
        return mTConnectionFeature.getVersion().getValue() > Version.VERSION2_0_0.getValue() ? Tools.byteMerger(Tools.byteMerger(typeByte, conditionByte), broadCast) :
                Tools.byteMerger(typeByte, conditionByte);
    }

    /**
     * Encrypts with the current aesKey and writes to the command characteristic. Sending needs a
     * non-null gatt and the connected state; if either is missing, or encryption or the write
     * throws, the exception is only printed and connectionListener.onWriteData(false) runs
     * instead.
     */
    private void writeEncrypted(byte[] bytes) {
        if (gatt != null && connectState == ConnectState.ConnectionStateConnected) {
            try {
                byte[] encrypted = AESTools.encrypt(aesKey, bytes);
                BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(),
                        Constants.COMMUI_SERVICE_UUID, Constants.COMMUI_CHARACTER_UUID, encrypted);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (connectionListener != null) {
            connectionListener.onWriteData(false);
        }
    }

    /**
     * Returns a bitmask with bit n set for each frame in allFrames at slot n whose broadcast rate
     * is non-zero, using value in place of the stored rate for the given slot. With frames at
     * slots 0, 1, 2 holding rates 1, 0, 1, calculateBroadCastRate(1, 5) gives 1 + 2 + 4 = 7 and
     * calculateBroadCastRate(0, 0) gives 4. allFrames is not changed.
     */
    public int calculateBroadCastRate(int slot, int value) {
        int rate = 0;
        int power = 0;
        for (MinewFrame frame : allFrames) {
            int curSlot = frame.getCurSlot();
            int formerValue = frame.getBroadcastRate();
            if (curSlot == slot) {
                power = value != 0 ? (int) Math.pow(2, slot) : 0;
            } else {
                power = formerValue != 0 ? (int) Math.pow(2, curSlot) : 0;
            }
            rate += power;
        }
        return rate;
    }

    /**
     * Hands out the oldest queued callback for a reply handled outside onReceiveData. While a
     * password change or factory reset is in progress, its timer is cancelled and both flags
     * cleared first. Returns null on an empty queue.
     */
    protected MTCOperationCallback takeOperationCallback() {
        if (isModifyingPassword || isResettingFactory) {
            isModifyingPassword = false;
            isResettingFactory = false;
            handler.removeCallbacks(operationTimeoutTask);
        }
        return operationCallbacks.pollFirst();
    }

    protected void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    protected void setConnectState(ConnectState connectState) {
        this.connectState = connectState;
    }


    /**
     * Copies aesKeyTail[0..7] into aesKey[8..15]; the source needs at least 8 bytes, and any
     * beyond 8 are ignored.
     */
    protected void setAesKeyTail(byte[] aesKeyTail) {
        //reassign aesKeyTail --> aesKey
        for (int i = 8; i < aesKey.length; i++) {
            aesKey[i] = aesKeyTail[i - 8];
        }
    }

    protected MtConnectionHandlerListener getConnectionListener() {
        return connectionListener;
    }

    /**
     * Copies the given bytes into the key from index 0 and leaves the rest untouched, so an 8-byte
     * array sets only the first half; more than 16 bytes throws ArrayIndexOutOfBoundsException.
     */
    protected void setAesKey(byte[] aesKey) {
        for (int i = 0; i < aesKey.length; i++) {
            this.aesKey[i] = aesKey[i];
        }
    }

    /**
     * Returns the live array, not a copy, so changes to it alter the key writeEncrypted uses.
     */
    protected byte[] getAesKey() {
        return aesKey;
    }

    /**
     * Sends command 75 with one zero byte and arms a 5 s sterilization timeout; the result arrives
     * as tag 0x4B.
     */
    public void cleanHighTempSterilizationHistory(MTSensorOperateCallback<SensorSterilizationModel> callback) {
        sterilizationCallback = callback;
        byte[] write = Tools.getWriteData((byte) 75, new byte[]{0x00});
        writeEncrypted(write);
        handler.postDelayed(sterilizationTimeoutTask, 5000);
    }


    protected WriteOTAListener getOtaListener() {
        return otaListener;
    }

    /**
     * The dropped link that ConnectService reports as OTA success ends updateByOTA's fallback.
     */
    void cancelOtaTimeout() {
        handler.removeCallbacks(otaTimeoutTask);
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public MTSensorHandler getMtSensorHandler() {
        return sensorHandler;
    }

    public MTSlotHandler getMtSlotHandler() {
        return slotHandler;
    }

    /**
     * Derived from mTConnectionFeature, not from the passwordState field that setPasswordState
     * also writes.
     */
    public PasswordState getPasswordState() {
        return mTConnectionFeature.isPasswordRequired() ? PasswordState.PASSWORD_REQUIRE : PasswordState.PASSWORD_NO;
    }

    /**
     * Lists the accelerometer choices: nine rates whose list position is the ODR value setAccValue
     * sends and tag 0x44 returns, each with a 0 to 2000 range in mg and a duration range in ms.
     * Each duration bound equals 127000 divided by the rate, truncated: 127000 / 400 = 317.5 gives
     * 317, and 127000 / 5376 gives 23.
     */
    public List<AccParamsModel> getSetAccParamsValue() {

        List<AccParamsModel> list = new ArrayList<>();

        int[] hz = new int[]{1, 10, 25, 50, 100, 200, 400, 1600, 5376};


        for (int i = 0; i < 9; i++) {
            AccParamsModel model = new AccParamsModel();
            model.setOrdsValues(Pair.create(hz[i] + "Hz", i));
            model.setWakeupTimeValues(new int[]{0, 2000});
            model.setWakeupTimeValuesUnit("mg");
            switch (hz[i]) {
                case 1:
                    model.setWakeupDurationValues(new int[]{0, 127000});
                    break;
                case 10:
                    model.setWakeupDurationValues(new int[]{0, 12700});
                    break;
                case 25:
                    model.setWakeupDurationValues(new int[]{0, 5080});
                    break;
                case 50:
                    model.setWakeupDurationValues(new int[]{0, 2540});
                    break;
                case 100:
                    model.setWakeupDurationValues(new int[]{0, 1270});
                    break;
                case 200:
                    model.setWakeupDurationValues(new int[]{0, 635});
                    break;
                case 400:
                    model.setWakeupDurationValues(new int[]{0, 317});
                    break;
                case 1600:
                    model.setWakeupDurationValues(new int[]{0, 79});
                    break;
                case 5376:
                    model.setWakeupDurationValues(new int[]{0, 23});
                    break;
            }
            model.setWakeupDurationValuesUnit("ms");
            list.add(model);
        }
        return list;
    }

    /**
     * Stores the callback, arms a 4 s timeout and sends command 68; the answer arrives as tag 0x44
     * and is delivered as an AccModel.
     */
    public void inquireAccValue(MTSensorOperateCallback callback) {
        this.sensorCallback = callback;
        handler.postDelayed(accTimeoutTask, 4000);
        byte[] accData = Tools.getWriteData((byte) 68, new byte[]{0x00});
        writeEncrypted(accData);
    }

    /**
     * Sends the three period queries 60, 62 and 64 back to back under one 6 s timeout; answers
     * arrive as tags 0x3C, 0x3E and 0x40.
     */
    public void inquireAlarmTime(MTSensorOperateCallback callback) {
        this.sensorCallback = callback;
        handler.postDelayed(sensorTimeoutTask, 6000);
        byte[] data1 = Tools.getWriteData((byte) 60, new byte[]{0x00});
        byte[] data2 = Tools.getWriteData((byte) 62, new byte[]{0x00});
        byte[] data3 = Tools.getWriteData((byte) 64, new byte[]{0x00});
        writeEncrypted(data1);
        writeEncrypted(data2);
        writeEncrypted(data3);
    }

    /**
     * Sends command 71 under a 4 s timeout; the answer is tag 0x47.
     */
    public void inquireSterilizationValue(MTSensorOperateCallback callback) {
        this.sterilizationCallback = callback;
        handler.postDelayed(sterilizationTimeoutTask, 4000);
        byte[] sterilizationData = Tools.getWriteData((byte) 71, new byte[]{0x00});
        writeEncrypted(sterilizationData);
    }

    /**
     * Sends command 55 under a 5 s timeout; the answer is tag 0x37.
     */
    public void inquireVibrationSensitivity(MTSensorOperateCallback mtSensorOperateCallback) {
        this.sensorCallback = mtSensorOperateCallback;
        handler.postDelayed(sensorTimeoutTask, 5000);
        byte[] sensitivityData = Tools.getWriteData((byte) 55, new byte[]{0x00});
        writeEncrypted(sensitivityData);
    }

    /**
     * Sends command 57 under a 5 s timeout; the answer is tag 0x39.
     */
    public void inquireVibrationsensorStatus(MTSensorOperateCallback mtSensorOperateCallback) {
        this.sensorCallback = mtSensorOperateCallback;
        handler.postDelayed(sensorTimeoutTask, 5000);
        byte[] vibrationsensorData = Tools.getWriteData((byte) 57, new byte[]{0x00});
        writeEncrypted(vibrationsensorData);
    }

    /**
     * Queues the callback, arms 5 s and sends command 76 with the given name bytes; tag 0x4C
     * acknowledges.
     */
    public void modifyDeviceName(byte[] bytes, MTCOperationCallback callback) {
        operationCallbacks.add(callback);
        handler.postDelayed(operationTimeoutTask, 5000);
        writeEncrypted(Tools.getWriteData((byte) 76, bytes));
    }

    /**
     * Sends command 19 with the password encoded in the platform default charset;
     * isModifyingPassword makes takeOperationCallback cancel the timer when the acknowledgement is
     * taken.
     */
    public void modifyPassword(String password, MTCOperationCallback callback) {
        operationCallbacks.add(callback);
        isModifyingPassword = true;
        handler.postDelayed(operationTimeoutTask, 5000);
        writeEncrypted(Tools.getWriteData((byte) 19, password.getBytes()));
    }

    /**
     * Throws UnsupportedOperationException for one model number found in systeminfos, before
     * anything is queued; a missing or empty model passes. No timer is armed, so the callback
     * waits for tag 0x1B.
     */
    public void powerOff(MTCOperationCallback callback) {
        String model = systeminfos.get(Constants.modlenumber);
        if (!TextUtils.isEmpty(model)) {
            if ("Beacon Plus-BL".equals(model)) {
                throw new UnsupportedOperationException("Beacon Plus-BL does not support shutdown operation!");
            }
        }
        operationCallbacks.add(callback);
        writeEncrypted(Tools.getWriteData((byte) 27, new byte[]{0x00}));
    }

    /**
     * Blocks the calling thread for 100 ms, then sends command 77. The name reaches systeminfos
     * only through tag 0x4D and no callback is involved, so callers read it later.
     */
    public void queryDeviceName() {
        try {
            Thread.sleep(100);
            handler.postDelayed(queryNameTimeoutTask, 4000);
            writeEncrypted(Tools.getWriteData((byte) 77, new byte[]{0x00}));
            LogUtils.e("查询设备名称 ");
        } catch (InterruptedException e) {
            LogUtils.e(e.getMessage());
        }
    }

    /**
     * Sends command 74, blocks 100 ms on the calling thread, then sends command 72 with input and
     * arms a 5 s timeout reported with tag -2. Records arrive as tag 0x48.
     */
    public void readHighTempSterilizationHistory(byte[] input, MTSensorOperateCallback<SensorSterilizationModel> callback) {
        sterilizationCallback = callback;
        byte[] sterilizationData = Tools.getWriteData((byte) 74, new byte[]{0x00});
        writeEncrypted(sterilizationData);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            LogUtils.e(e.getMessage());
        }
        byte[] writeData = Tools.getWriteData((byte) 72, input);
        writeEncrypted(writeData);
        handler.postDelayed(sterilizationTimeoutTask, 5000);
    }

    /**
     * Sends command 20 under a 5 s timeout; tag 0x14 acknowledges.
     */
    public void removePassword(MTCOperationCallback callback) {
        operationCallbacks.add(callback);
        handler.postDelayed(operationTimeoutTask, 5000);
        writeEncrypted(Tools.getWriteData((byte) 20, new byte[]{0x00}));
    }

    /**
     * Runs in two steps: command 19 with Constants.RESETPASSWORD under an internal callback, then,
     * on its success, a write of 0x0b to FACTORY_RESET. One 5 s timeout covers the request, and
     * takeOperationCallback cancels it while isResettingFactory is set.
     */
    public void resetFactorySetting(final MTCOperationCallback callback) {
        isResettingFactory = true;
        writeCommandWithCallback(Constants.RESETPASSWORD, new MTCOperationCallback() {
            @Override
            public void onOperation(boolean success, MTException e) {
                if (success) {
                    // After the password step succeeds the reset goes straight to the
                    // configuration characteristic; the caller's callback stays queued for the
                    // next acknowledgement.
                    BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(),
                            GattUuids.CONFIG_SERVICE, GattUuids.FACTORY_RESET, new byte[]{0x0b});
                } else {
                    isResettingFactory = false;
                    handler.removeCallbacks(operationTimeoutTask);
                    // The caller's callback was queued right after this internal one, so it is now
                    // the oldest entry.
                    MTCOperationCallback callerCallback = operationCallbacks.removeFirst();
                    callerCallback.onOperation(false, new MTException(62009L, "Failed"));
                }
            }
        });

        // Added after writeCommandWithCallback queued the internal callback, so the queue holds
        // internal first and caller second, the order the failure path relies on.
        operationCallbacks.add(callback);
        handler.postDelayed(operationTimeoutTask, 5000);
    }

    /**
     * Payload is one ODR byte, wakeupTime through Tools.intToBytes2, then wakeupDuration through
     * Tools.intToBytes, sent as command 67 under 5 s and acknowledged by tag 0x43.
     */
    public void setAccValue(MTCOperationCallback callback, int ordsValue, int wakeupTime, int wakeupDuration) {
        byte[] ordsValueBytes = new byte[]{(byte) ordsValue};
        byte[] wakeupTimeBytes = Tools.intToBytes2(wakeupTime);
        byte[] wakeupDurationBytes = Tools.intToBytes(wakeupDuration);

        byte[] data = Tools.byteMerger(Tools.byteMerger(ordsValueBytes, wakeupTimeBytes), wakeupDurationBytes);
        operationCallbacks.add(callback);
        handler.postDelayed(operationTimeoutTask, 5000);
        writeEncrypted(Tools.getWriteData((byte) 67, data));
    }

    /**
     * Queues the callback once per period, clears any earlier error and arms one 8 s timeout for
     * all three writes from FrameUtils; the entries are consumed by tags 0x3B, 0x3D and 0x3F.
     */
    public void setAlarmTime(String startTime1, String endTime1, int periodTime1,
                             String startTime2, String endTime2, int periodTime2,
                             String startTime3, String endTime3, int periodTime3, MTCOperationCallback callback) {
        alarmTimeError = null;
        alarmTimeCallbacks.add(callback);
        alarmTimeCallbacks.add(callback);
        alarmTimeCallbacks.add(callback);
        handler.postDelayed(alarmTimeoutTask, 8000);
        byte[] alarmTimeData1 = FrameUtils.setVibrationTime1(startTime1, endTime1, periodTime1);
        byte[] alarmTimeData2 = FrameUtils.setVibrationTime2(startTime2, endTime2, periodTime2);
        byte[] alarmTimeData3 = FrameUtils.setVibrationTime3(startTime3, endTime3, periodTime3);
        writeEncrypted(alarmTimeData1);
        writeEncrypted(alarmTimeData2);
        writeEncrypted(alarmTimeData3);
    }

    /**
     * Sends command 65 whose single byte is rate parsed back from its hex text; Byte.valueOf
     * accepts only 0 to 127, so 128 ("80") or any negative value throws NumberFormatException
     * after the callback is queued. No timer is armed; tag 0x41 acknowledges.
     */
    public void setBroadcastRate(int rate, MTCOperationCallback callback) {
        operationCallbacks.add(callback);
        byte[] bytes = Tools.getWriteData((byte) 65, new byte[]{
                Byte.valueOf(Integer.toHexString(rate), 16)
        });
        writeEncrypted(bytes);
    }

    /**
     * Payload is the temperature through intToBytes2 then the count through intToBytes, sent as
     * command 70 under 5 s; tag 0x46 acknowledges after a 500 ms delay.
     */
    public void setHighTemperatureSterilization(MTCOperationCallback callback, int temperature, int count) {
        byte[] temperatureBytes = Tools.intToBytes2(temperature);
        byte[] countBytes = Tools.intToBytes(count);
        byte[] data = Tools.byteMerger(temperatureBytes, countBytes);
        operationCallbacks.add(callback);
        handler.postDelayed(operationTimeoutTask, 5000);
        writeEncrypted(Tools.getWriteData((byte) 70, data));
    }

    /**
     * Updates both the feature flag, which getPasswordState reads, and the passwordState field.
     */
    public void setPasswordState(PasswordState state) {
        switch (state) {
            case PASSWORD_NO:
                mTConnectionFeature.setPasswordRequired(false);
                break;
            case PASSWORD_REQUIRE:
                mTConnectionFeature.setPasswordRequired(true);
                break;
        }
        passwordState = state;
    }

    /**
     * Replaces the stored trigger for its slot before sending command 23, so triggers already
     * holds it when tag 0x17 answers.
     */
    public void setTriggerCondition(Trigger trigger, SetTriggerListener listener) {
        setTriggerListener = listener;
        triggers.set(trigger.getCurSlot(), trigger);
        writeEncrypted(Tools.getWriteData((byte) 23, buildTriggerData(trigger)));
    }

    /**
     * Sends command 54 under a 5 s timeout; tag 0x36 acknowledges.
     */
    public void setVibrationSensitivity(byte[] bytes, MTCOperationCallback callback) {
        operationCallbacks.add(callback);
        handler.postDelayed(operationTimeoutTask, 5000);
        byte[] vibrationSensitivityData = Tools.getWriteData((byte) 54, bytes);
        writeEncrypted(vibrationSensitivityData);
    }

    /**
     * Sends command 56 under a 5 s timeout; tag 0x38 acknowledges.
     */
    public void setVibrationsensorStatus(byte[] bytes, MTCOperationCallback callback) {
        operationCallbacks.add(callback);
        handler.postDelayed(operationTimeoutTask, 5000);
        byte[] vibrationsensorStatusData = Tools.getWriteData((byte) 56, bytes);
        writeEncrypted(vibrationsensorStatusData);
    }

    public void setWriteOTAListener(WriteOTAListener listener) {
        this.otaListener = listener;
    }

    /**
     * Sends Constants.OTA followed by 12 random bytes; cancelOtaTimeout removes the fallback
     * posted here.
     */
    public void updateByOTA(Context context, WriteOTAListener listener) {
        this.otaListener = listener;
        this.isOTA = true;
        // This fallback reports OTA failure after 25 s, unless the link drops first.
        handler.postDelayed(otaTimeoutTask, 25000);
        byte[] data = Tools.ranDomBytes(12);
        writeEncrypted(Tools.byteMerger(Constants.OTA, data));
    }

    /**
     * Sends Constants.SET_CONNECTABLE padded with 13 random bytes, overwriting bytes 3 to 14 with
     * six slot/mode pairs for slots 0 to 5, under a 3 s timeout. For CONNECTABLE_YES one slot is
     * picked: the non-None frame with the smallest non-zero interval below 50000, ties keeping the
     * lowest slot. Intervals 1000, 500, 0 pick slot 1.
     */
    public void updateConnectable(Connectable connectable, MTCOperationCallback callback) {

        int advCyc = 50000;

        int slotIndex = -1;

        operationCallbacks.add(callback);
        handler.postDelayed(operationTimeoutTask, 3000);
        byte[] randomPadding = Tools.ranDomBytes(13);
        byte[] data = Tools.byteMerger(Constants.SET_CONNECTABLE, randomPadding);
        Version version = mTConnectionFeature.getVersion();
        // The default case returns after the callback is queued and the timer armed, so only
        // operationTimeoutTask completes it.
        switch (connectable) {
            case CONNECTABLE_YES:
                mTConnectionFeature.setConnectable(Connectable.CONNECTABLE_YES);

                // From version 2.0.0 with triggers, only the first getSlotAtitude slots are
                // scanned, and a slot qualifies only when its trigger is TRIGGER_SRC_NONE or
                // always advertising.
                if (version.getValue() >= Version.VERSION2_0_0.getValue() && mTConnectionFeature.supportTriggers.size() > 0) {
                    for (int i = 0; i < mTConnectionFeature.getSlotAtitude(); i++) {
                        if (allFrames.get(i).getFrameType() == FrameType.FrameNone) continue;
                        Trigger trigger = triggers.get(i);
                        if (trigger.getTriggerType() == TriggerType.TRIGGER_SRC_NONE ||
                                trigger.isAlwaysAdvertising()) {
                            int advertisingCycle = allFrames.get(i).getAdvInterval();
                            if (advertisingCycle != 0 && advertisingCycle < advCyc) {
                                slotIndex = allFrames.get(i).getCurSlot();
                                advCyc = advertisingCycle;
                            }
                        }
                    }
                } else {
                    for (MinewFrame frame : allFrames) {
                        int advertisingCycle = frame.getAdvInterval();
                        if (advertisingCycle != 0 && advertisingCycle < advCyc && frame.getFrameType() != FrameType.FrameNone) {
                            slotIndex = frame.getCurSlot();
                            advCyc = advertisingCycle;
                        }
                    }
                }
                // Mode per slot: with no slot picked every mode is 0; the picked slot gets 6 if
                // its broadcast rate is 1 and 0 otherwise; other slots get 10 if their rate is 1
                // and 3 otherwise. With slot 1 picked and rates 1, 1, 0 the pairs start 00 0A 01
                // 06 02 03.
                int slotValue = 0;

                // pairs of slot number (at i - 1) and broadcast mode (at i)
                for (int i = 4; i < 15; i += 2) {
                    data[i - 1] = (byte) slotValue;
                    if (slotIndex == -1) {
                        data[i] = (byte) (0);
                    } else {
                        int broadCastValue = allFrames.get(slotValue).getBroadcastRate();
                        if (slotValue == slotIndex) {
                            if (broadCastValue == 1) {
                                data[i] = (byte) (6);
                            } else {
                                data[i] = (byte) (0);
                            }
                        } else {
                            if (broadCastValue == 1) {
                                data[i] = (byte) (10);
                            } else {
                                data[i] = (byte) (3);
                            }
                        }
                    }
                    slotValue++;
                }

                break;
            // No slot is picked here, so each slot gets 10 when its broadcast rate is 1 and 3
            // otherwise.
            case CONNECTABLE_NO:
                mTConnectionFeature.setConnectable(Connectable.CONNECTABLE_NO);

                int slotValue2 = 0;
                for (int j = 4; j < 15; j += 2) {
                    data[j - 1] = (byte) slotValue2;
                    int broadCastRate = allFrames.get(slotValue2).getBroadcastRate();
                    if (broadCastRate == 1) {
                        data[j] = 10;
                    } else {
                        data[j] = 3;
                    }
                    slotValue2++;
                }
                break;
            default:
                return;
        }
        writeEncrypted(data);
    }

    /**
     * Records frame at its slot, validates it, selects the slot by writing ACTIVE_SLOT, writes
     * power and interval, then the slot data. It ends by calling updateConnectable with the
     * current connectable setting and a wrapper callback: the device's acknowledgement of that
     * command is what completes slotCallback, and the wrapper cancels every pending
     * operationTimeoutTask before reporting.
     */
    public void writeSlotFrame(final MinewFrame frame, int slot, MTCOperationCallback slotCallback) {

        boolean hasDuplicateFrame = false;
        frame.setCurSlot(slot);
        // Stored before the type switch so that updateConnectable, called below, already sees this
        // frame's interval and broadcast rate at the slot.
        allFrames.set(slot, frame);
        switch (frame.getFrameType()) {
            // iBeacon data comes as two packages written to ADV_SLOT_DATA in order; invalid field
            // values fail the callback before anything is written.
            case FrameiBeacon: {
                IBeaconFrame iBeaconFrame = (IBeaconFrame) frame;
                if (!iBeaconFrame.checkWriteData()) {
                    slotCallback.onOperation(false, new MTException(62009L, "Failed"));
                    return;
                }
                byte[][] data = FrameUtils.buildNewiBeaconSlotData(iBeaconFrame.getUuid(),
                        iBeaconFrame.getMajor(), iBeaconFrame.getMinor(), iBeaconFrame.getAdvtxPower());
                LogUtils.e("tag", Tools.bytesToHexString(data[0]));
                LogUtils.e("tag", Tools.bytesToHexString(data[1]));
                BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(),
                        GattUuids.CONFIG_SERVICE, GattUuids.ACTIVE_SLOT, new byte[]{(byte) slot});
                writeFrameAdvParams(iBeaconFrame);

                BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(),
                        GattUuids.CONFIG_SERVICE, GattUuids.ADV_SLOT_DATA, data[0]);
                BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(),
                        GattUuids.CONFIG_SERVICE, GattUuids.ADV_SLOT_DATA, data[1]);

                // Resending the current connectable setting recomputes the slot/mode pairs from
                // allFrames, which now include this frame.
                Connectable connectable = mTConnectionFeature.getConnectable();

                MTCOperationCallback callback = new MTCOperationCallback() {
                    @Override
                    public void onOperation(boolean success, MTException e) {
                        handler.removeCallbacks(operationTimeoutTask);
                        if (null != slotCallback)
                            if (success) {
                                slotCallback.onOperation(true, null);
                            } else {
                                slotCallback.onOperation(false, new MTException(62009L, "Failed"));
                            }
                    }
                };

                updateConnectable(connectable, callback);
                // A second post on top of updateConnectable's 3 s timer; if that timer fires first
                // it fails the wrapper, whose removeCallbacks also cancels this post.
                handler.postDelayed(operationTimeoutTask, 150000000);
            }
            break;
            // Same sequence as iBeacon with AltBeacon slot data.
            case FrameAltBeacon: {
                AltBeaconFrame altBeaconFrame = (AltBeaconFrame) frame;
                if (!altBeaconFrame.checkWriteData()) {
                    slotCallback.onOperation(false, new MTException(62009L, "Failed"));
                    return;
                }
                byte[][] data = FrameUtils.buildNewAltBeaconSlotData(altBeaconFrame.getUuid(),
                        altBeaconFrame.getMajor(), altBeaconFrame.getMinor(), altBeaconFrame.getAdvtxPower());
                LogUtils.e("tag", Tools.bytesToHexString(data[0]));
                LogUtils.e("tag", Tools.bytesToHexString(data[1]));
                BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(),
                        GattUuids.CONFIG_SERVICE, GattUuids.ACTIVE_SLOT, new byte[]{(byte) slot});
                writeFrameAdvParams(altBeaconFrame);

                BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(),
                        GattUuids.CONFIG_SERVICE, GattUuids.ADV_SLOT_DATA, data[0]);
                BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(),
                        GattUuids.CONFIG_SERVICE, GattUuids.ADV_SLOT_DATA, data[1]);

                Connectable connectable = mTConnectionFeature.getConnectable();

                MTCOperationCallback callback = new MTCOperationCallback() {
                    @Override
                    public void onOperation(boolean success, MTException e) {
                        handler.removeCallbacks(operationTimeoutTask);
                        if (null != slotCallback)
                            if (success) {
                                slotCallback.onOperation(true, null);
                            } else {
                                slotCallback.onOperation(false, new MTException(62009L, "Failed"));
                            }
                    }
                };

                updateConnectable(connectable, callback);
                handler.postDelayed(operationTimeoutTask, 150000000);
            }
            break;
            // UID data is a single package; the extra timer here is 5 s.
            case FrameUID: {
                UidFrame uidFrame = (UidFrame) frame;
                if (!uidFrame.checkWriteData()) {
                    slotCallback.onOperation(false, new MTException(62009L, "Failed"));
                    return;
                }
                byte[] data = FrameUtils.buildNewUidSlotData(uidFrame.getNamespaceId(), uidFrame.getInstanceId());
                LogUtils.e("tag", Tools.bytesToHexString(data));
                BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(),
                        GattUuids.CONFIG_SERVICE, GattUuids.ACTIVE_SLOT, new byte[]{(byte) slot});
                writeFrameAdvParams(uidFrame);
                BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(),
                        GattUuids.CONFIG_SERVICE, GattUuids.ADV_SLOT_DATA, data);
                Connectable connectable = mTConnectionFeature.getConnectable();

                MTCOperationCallback callback = new MTCOperationCallback() {
                    @Override
                    public void onOperation(boolean success, MTException e) {
                        handler.removeCallbacks(operationTimeoutTask);
                        if (null != slotCallback)
                            if (success) {
                                slotCallback.onOperation(true, null);
                            } else {
                                slotCallback.onOperation(false, new MTException(62009L, "Failed"));
                            }
                    }
                };
                updateConnectable(connectable, callback);
                handler.postDelayed(operationTimeoutTask, 5000);
            }
            break;
            // URL data is split by FrameUtils.buildMultiPackageSlotData, and every package is
            // written in order after the advertising parameters.
            case FrameURL: {
                allFrames.set(slot, frame);
                UrlFrame urlFrame = (UrlFrame) frame;
                if (!urlFrame.checkWriteData()) {
                    slotCallback.onOperation(false, new MTException(62009L, "Failed"));
                    return;
                }
                byte[] input = FrameUtils.buildNewUrlSlotData(urlFrame.getUrlString());
                byte[][] data = FrameUtils.buildMultiPackageSlotData(input, (byte) 0x10, (byte) -1);
                BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(),
                        GattUuids.CONFIG_SERVICE, GattUuids.ACTIVE_SLOT, new byte[]{(byte) slot});
                writeFrameAdvParams(urlFrame);

                for (int i = 0; i < data.length; i++) {
                    LogUtils.e("tag", Tools.bytesToHexString(data[i]));
                    BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(),
                            GattUuids.CONFIG_SERVICE, GattUuids.ADV_SLOT_DATA, data[i]);
                }


                Connectable connectable = mTConnectionFeature.getConnectable();

                MTCOperationCallback callback = new MTCOperationCallback() {
                    @Override
                    public void onOperation(boolean success, MTException e) {
                        handler.removeCallbacks(operationTimeoutTask);
                        if (null != slotCallback)
                            if (success) {
                                slotCallback.onOperation(true, null);
                            } else {
                                slotCallback.onOperation(false, new MTException(62009L, "Failed"));
                            }
                    }
                };

                updateConnectable(connectable, callback);
                handler.postDelayed(operationTimeoutTask, 5000);
            }
            break;
            // Line-beacon frames get no field check; their slot data depends only on the frame
            // type.
            case FrameLineBeacon: {
                LineBeaconFrame beaconFrame = (LineBeaconFrame) frame;
                BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(),
                        GattUuids.CONFIG_SERVICE, GattUuids.ACTIVE_SLOT, new byte[]{(byte) slot});

                writeFrameAdvParams(beaconFrame);

                byte[] data = FrameUtils.buildNewDynamicSlotData(beaconFrame.getFrameType());
                BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(),
                        GattUuids.CONFIG_SERVICE, GattUuids.ADV_SLOT_DATA, data);
                Connectable connectable = mTConnectionFeature.getConnectable();
                MTCOperationCallback callback = new MTCOperationCallback() {
                    @Override
                    public void onOperation(boolean success, MTException e) {
                        handler.removeCallbacks(operationTimeoutTask);
                        if (null != slotCallback)
                            if (success) {
                                slotCallback.onOperation(true, null);
                            } else {
                                slotCallback.onOperation(false, new MTException(62009L, "Failed"));
                            }
                    }
                };
                updateConnectable(connectable, callback);
                handler.postDelayed(operationTimeoutTask, 5000);
            }
            break;
            // Each sensor or telemetry frame type may occupy only one slot: another slot holding
            // the same type fails the request before any write. The frame just stored at this slot
            // is excluded by the curSlot comparison.
            case FrameTLM:
            case FrameAccSensor:
            case FrameHTSensor:
            case FrameForceSensor:
            case FrameLightSensor:
            case FramePIRSensor:
            case FrameTempSensor:
            case FrameTVOCSensor:
            case FrameSixAxis:
            case FrameMAG:
            case FrameAP:
            case FramePhotoresistance:
            case FrameTamperProof:
            case FrameVibration:
            case FrameLeakage:
            case FrameGInfo:
            case FrameAutoclaveCycles: {
                for (MinewFrame otherFrame : allFrames) {
                    if (otherFrame.getFrameType() == frame.getFrameType() && otherFrame.getCurSlot() != slot) {
                        hasDuplicateFrame = true;
                        break;
                    }
                }
                if (hasDuplicateFrame) {
                    slotCallback.onOperation(false, new MTException(62009L, "Failed"));
                    return;
                }
                byte[] data = FrameUtils.buildNewDynamicSlotData(frame.getFrameType());
                BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(),
                        GattUuids.CONFIG_SERVICE, GattUuids.ACTIVE_SLOT, new byte[]{(byte) slot});
                writeFrameAdvParams(frame);
                BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(),
                        GattUuids.CONFIG_SERVICE, GattUuids.ADV_SLOT_DATA, data);
                Connectable connectable = mTConnectionFeature.getConnectable();
                MTCOperationCallback callback = new MTCOperationCallback() {
                    @Override
                    public void onOperation(boolean success, MTException e) {
                        handler.removeCallbacks(operationTimeoutTask);
                        if (null != slotCallback)
                            if (success) {
                                slotCallback.onOperation(true, null);
                            } else {
                                slotCallback.onOperation(false, new MTException(62009L, "Failed"));
                            }
                    }
                };
                updateConnectable(connectable, callback);
                handler.postDelayed(operationTimeoutTask, 5000);
            }
            break;
            // At most one DeviceInfo slot, checked the same way; a duplicate is reported with code
            // 62009.
            case FrameDeviceInfo:
                for (MinewFrame otherFrame : allFrames) {
                    if (otherFrame.getFrameType() == FrameType.FrameDeviceInfo && otherFrame.getCurSlot() != slot) {
                        hasDuplicateFrame = true;
                        break;
                    }
                }
                if (hasDuplicateFrame) {
                    MTException exception = new MTException(60018L, "can not config two DeviceInfo Slot");
                    slotCallback.onOperation(false, new MTException(62009L, "Failed"));
                    return;
                }

                DeviceInfoFrame deviceInfoFrame = (DeviceInfoFrame) frame;
                byte[] data = FrameUtils.buildNewDeviceInfoSlotData();
                LogUtils.e("tag", Tools.bytesToHexString(data));
                BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(),
                        GattUuids.CONFIG_SERVICE, GattUuids.ACTIVE_SLOT, new byte[]{(byte) slot});
                writeFrameAdvParams(deviceInfoFrame);
                BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(),
                        GattUuids.CONFIG_SERVICE, GattUuids.ADV_SLOT_DATA, data);
                Connectable connectable = mTConnectionFeature.getConnectable();
                MTCOperationCallback callback = new MTCOperationCallback() {
                    @Override
                    public void onOperation(boolean success, MTException e) {
                        handler.removeCallbacks(operationTimeoutTask);
                        if (null != slotCallback)
                            if (success) {
                                slotCallback.onOperation(true, null);
                            } else {
                                slotCallback.onOperation(false, new MTException(62009L, "Failed"));
                            }
                    }
                };
                updateConnectable(connectable, callback);
                handler.postDelayed(operationTimeoutTask, 5000);
                break;
            // Clearing a slot: the stored frame's interval becomes 100, while the device receives
            // fixed slot data 00 00 FF FF and an interval of 0. No break follows, so control falls
            // into default, which does nothing.
            case FrameNone:
                frame.setAdvInterval(100);
                BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(),
                        GattUuids.CONFIG_SERVICE, GattUuids.ACTIVE_SLOT, new byte[]{(byte) slot});
                BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(),
                        GattUuids.CONFIG_SERVICE, GattUuids.ADV_SLOT_DATA, new byte[]{0x00, 0x00, (byte) 0xff, (byte) 0xff});

                BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(),
                        GattUuids.CONFIG_SERVICE, GattUuids.ADV_INTERVAL, new byte[]{0x00, 0x00});

                Connectable connectableNone = mTConnectionFeature.getConnectable();
                MTCOperationCallback noneCallback = new MTCOperationCallback() {
                    @Override
                    public void onOperation(boolean success, MTException e) {
                        handler.removeCallbacks(operationTimeoutTask);
                        if (null != slotCallback)
                            if (success) {
                                slotCallback.onOperation(true, null);
                            } else {
                                slotCallback.onOperation(false, new MTException(62009L, "Failed"));
                            }
                    }
                };
                updateConnectable(connectableNone, noneCallback);
                handler.postDelayed(operationTimeoutTask, 150000000);
            default:
                break;
        }
    }





}
