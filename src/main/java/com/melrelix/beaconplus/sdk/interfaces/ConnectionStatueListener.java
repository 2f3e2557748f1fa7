package com.melrelix.beaconplus.sdk.interfaces;

import com.melrelix.beaconplus.sdk.enums.ConnectionStatus;
import com.melrelix.beaconplus.sdk.exception.MTException;

/**
 * Follows a connection started by ConnectService.
 */
public interface ConnectionStatueListener {

    /**
     * Called at each step of the connect sequence. passwordListener is non-null only for
     * PASSWORDVALIDATING, where the caller hands the password to it.
     */
    void onUpdateConnectionStatus(ConnectionStatus status, GetPasswordListener passwordListener);

    /**
     * A step failed or timed out.
     */
    void onError(MTException e);
}
