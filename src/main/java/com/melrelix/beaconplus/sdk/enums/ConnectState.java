/*
 * Only two values; the finer connect steps are tracked by ConnectionStatus instead.
 */
package com.melrelix.beaconplus.sdk.enums;

/**
 * Link state kept by MTConnectionHandler. Commands are only written while it is
 * ConnectionStateConnected.
 */
public enum ConnectState {
    ConnectionStateConnected,
    ConnectionStateConnectFailed
}
