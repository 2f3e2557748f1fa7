/*
 * Starts a sensor-history download by writing one command through the write callback given at
 * construction, and holds the callback that MTConnectionHandler feeds the replies to. Only one
 * request is held at a time: readSensorHistory stores the callback and sets the flag, and
 * MTConnectionHandler reads the callback back through getOnSensorOperateCallback.
 */
package com.melrelix.beaconplus.sdk;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.interfaces.MTSensorOperateCallback;
import com.melrelix.beaconplus.sdk.interfaces.MTWriteOperateCallback;

/**
 * Sends sensor history requests for MTConnectionHandler. The beacon answers with the same command
 * code, and MTConnectionHandler.onReceiveData hands every record to the callback kept here, then
 * null and setOperate(false) when the stream ends.
 */
@SuppressWarnings("rawtypes")
public class MTSensorHandler {

    /**
     * The only route to the beacon; this class never touches GATT itself.
     */
    private final MTWriteOperateCallback writeOperateCallback;
    private MTSensorOperateCallback onSensorOperateCallback;
    // True from a request until its stream ends (or the next connect resets it).
    private boolean operate;

    public MTSensorHandler(MTWriteOperateCallback writeOperateCallback) {
        this.writeOperateCallback = writeOperateCallback;
    }

    /**
     * Asks for one sensor's stored records. command picks the stream and its model:
     * 0x0C temperature and humidity (SensorHTModel, or SensorTempModel on a temperature-only
     * beacon), 0x33 temperature (SensorTempModel), 0x2A six-axis (SensorSixAxisModel),
     * 0x2D magnetometer (SensorMAGModel), 0x30 air pressure (SensorAPModel); each ends with a
     * null result. 0x22 (PIR, SensorPIRModel) and 0x21 (an MTSensorModel acknowledgement)
     * answer with a single result. The request is the command with payload {0}.
     */
    public void readSensorHistory(byte command, MTSensorOperateCallback callback) {
        // Set before the write, so a reply that comes back at once already finds the callback.
        this.onSensorOperateCallback = callback;
        this.operate = true;
        // A new request replaces the stored callback even if an earlier stream has not ended, so
        // any records still arriving reach the new callback.
        writeOperateCallback.onWrite(Tools.getWriteData(command, new byte[]{0}));
    }

    public MTSensorOperateCallback getOnSensorOperateCallback() {
        // Null until the first request.
        return onSensorOperateCallback;
    }

    public void setOperate(boolean operate) {
        this.operate = operate;
    }
}
