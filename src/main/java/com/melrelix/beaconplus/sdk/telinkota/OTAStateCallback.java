/*
 * Callbacks an OTA run reports through: connection-stage errors, progress, waiting once all data
 * is written, and completion.
 */
package com.melrelix.beaconplus.sdk.telinkota;

import com.melrelix.beaconplus.sdk.exception.MTException;

public interface OTAStateCallback {

    /**
     * ota在连接阶段出现的错误
     */
    void onError(MTException e);

    /**
     * ota进度回调
     */
    void onOtaProgressUpdate(int progress);

    /**
     * ota数据已写完，等待完成
     */
    void onOtaing();

    /**
     * ota完成回调
     */
    void onOtaComplete();
}
