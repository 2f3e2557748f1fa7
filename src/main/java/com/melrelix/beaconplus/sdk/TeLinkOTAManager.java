/*
 * Uploads a firmware image stop-and-wait, one packet in flight at a time. startOTA resets the
 * counters and sends packet 0. For each write result, GattCallback cancels the timer, records
 * success or error, and calls commandCompleted, which fails, advances index and sends the next
 * packet, or finishes. Every send arms a 5-second timer on the main looper, and fail ends the run
 * if that timer is not removed first. All state lives in the single process-wide instance, so a
 * new startOTA overwrites the fields of any run in progress.
 */
package com.melrelix.beaconplus.sdk;

import android.os.Handler;
import android.os.Looper;

import com.melrelix.beaconplus.sdk.Utils.LogUtils;
import com.melrelix.beaconplus.sdk.base.BaseBleManager;
import com.melrelix.beaconplus.sdk.constants.Constants;
import com.melrelix.beaconplus.sdk.exception.MTException;
import com.melrelix.beaconplus.sdk.telinkota.OTAStateCallback;

/**
 * Firmware update for beacons whose software revision is Constants.software_telink, over the
 * link ConnectService already holds. The image goes to OTA_CHARACTERISTIC_UUID one write at a
 * time: data packets [index low, index high, 16 image bytes] (the last one padded with 0xFF),
 * then the end packet [0xFF, 0xFF, last index low, last index high]. GattCallback reports each
 * write's result here through cancelCommandTimeoutTask, commandSuccess or commandError, and
 * commandCompleted, which sends the next packet.
 */
public class TeLinkOTAManager {

    private static final String TAG = "TeLinkOTAManager";
    /**
     * Image bytes per data packet. With the 2-byte index in front, a data packet is 18 bytes.
     */
    private static final int DATA_SIZE = 16;
    /**
     * Milliseconds from each write to the timeout.
     */
    private static final long COMMAND_TIMEOUT = 5000;
    private static volatile TeLinkOTAManager instance;

    /**
     * Main looper, so commandTimeoutTask runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String mac;
    private byte[] firmware;
    private OTAStateCallback callback;
    /**
     * Cleared on completion and in fail. commandCompleted and fail return at once while it is
     * false, so results arriving after the run has ended are dropped.
     */
    private boolean running;
    /**
     * For example, a 1000-byte image gives (1000 + 15) / 16 = 63 packets.
     */
    private int packetCount;
    // Index of the data packet in flight; packetCount while the end packet is in flight.
    private int index;
    /**
     * Starts at -1 so the first progress value computed is always reported.
     */
    private int lastProgress;
    /**
     * Set by commandError, and cleared by commandSuccess and before each send. commandCompleted
     * reads it to choose between fail and moving on.
     */
    private String commandError;

    /**
     * A write with no result in time ends the update.
     */
    private final Runnable commandTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // fail clears running, so a result for this packet that arrives late is ignored.
            fail(new MTException(62008L, "OTA command timeout"));
        }
    };

    private TeLinkOTAManager() {
    }

    public static TeLinkOTAManager getInstance() {
        if (instance == null) {
            synchronized (TeLinkOTAManager.class) {
                if (instance == null) {
                    instance = new TeLinkOTAManager();
                }
            }
        }
        return instance;
    }

    /**
     * Starts sending firmware to the connected beacon with this mac (the address it was
     * connected by). Progress, onOtaing once the last data packet is written, then
     * onOtaComplete or onError go to callback.
     */
    public void startOTA(String mac, byte[] firmware, OTAStateCallback callback) {
        this.mac = mac;
        this.firmware = firmware;
        this.callback = callback;
        // Ceiling division. An empty image gives 0, so the first packet sent is the end packet,
        // with last = -1 written as 0xFF, 0xFF.
        packetCount = (firmware.length + DATA_SIZE - 1) / DATA_SIZE;
        index = 0;
        lastProgress = -1;
        running = true;
        sendPacket();
    }

    /**
     * Must run for each result before commandCompleted sends the next packet. If it is skipped,
     * the timer armed for the earlier packet still fires 5 s after that write and fails the run.
     */
    public void cancelCommandTimeoutTask() {
        handler.removeCallbacks(commandTimeoutTask);
    }

    /**
     * data is the value read back, or null for a write.
     */
    public void commandSuccess(byte[] data) {
        commandError = null;
    }

    public void commandError(String message) {
        commandError = message;
    }

    /**
     * Moves on after the result of the packet in flight: the next data packet, the end packet
     * after the last data packet, or completion once the end packet is acknowledged.
     */
    public void commandCompleted() {
        if (!running)
            return;
        if (commandError != null) {
            fail(new MTException(62009L, commandError));
            return;
        }
        // index equals packetCount only while the end packet is in flight, so this result is its
        // acknowledgement.
        if (index == packetCount) {
            running = false;
            callback.onOtaComplete();
            return;
        }
        index++;
        // Integer percent. With 63 packets, index 1 gives 1 * 100 / 63 = 1 and index 63 gives 100.
        // A value equal to the last one reported is not sent again.
        int progress = index * 100 / packetCount;
        if (progress != lastProgress) {
            lastProgress = progress;
            callback.onOtaProgressUpdate(progress);
        }
        // Fires once the last data packet is acknowledged, just before the end packet goes out, so
        // it comes before the beacon confirms the update.
        if (index == packetCount)
            callback.onOtaing();
        sendPacket();
    }

    private void sendPacket() {
        byte[] packet;
        if (index < packetCount) {
            packet = new byte[2 + DATA_SIZE];
            // The index is 16-bit little-endian, for example 300 is sent as 0x2C, 0x01. Indices
            // above 65535 keep only their low 16 bits.
            packet[0] = (byte) index;
            packet[1] = (byte) (index >> 8);
            int offset = index * DATA_SIZE;
            for (int i = 0; i < DATA_SIZE; i++) {
                // Past the image end the packet is filled with 0xFF. For example, in a 1000-byte
                // image, packet 62 starts at offset 992 and carries 8 image bytes followed by 8
                // bytes of 0xFF.
                packet[2 + i] = offset + i < firmware.length ? firmware[offset + i] : (byte) 0xFF;
            }
        } else {
            // The end packet names the last data packet's index, for example 62 when there are 63
            // packets.
            int last = packetCount - 1;
            packet = new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) last, (byte) (last >> 8)};
        }
        // Cleared so that an error recorded for the previous packet cannot fail this one.
        commandError = null;
        // Posted before the write: the result may be reported inside the write call itself.
        handler.postDelayed(commandTimeoutTask, COMMAND_TIMEOUT);
        // Goes through BaseBleManager's queue, so its result arrives through that manager's GATT
        // callback.
        BaseBleManager.getInstance().writeCharacteristic(mac, Constants.COMMUI_SERVICE_UUID, Constants.OTA_CHARACTERISTIC_UUID, packet);
    }

    /**
     * The running guard ensures onError is called at most once per run, even if a timeout and an
     * error both occur.
     */
    private void fail(MTException e) {
        if (!running)
            return;
        running = false;
        handler.removeCallbacks(commandTimeoutTask);
        LogUtils.e(TAG, "ota failed at packet " + index + ": " + e.getMessage());
        callback.onError(e);
    }
}
