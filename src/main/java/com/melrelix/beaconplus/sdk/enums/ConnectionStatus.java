/*
 * Declaration order is the walk order, so a new step must be inserted where it really happens; the
 * last two values end the sequence.
 */
package com.melrelix.beaconplus.sdk.enums;

/**
 * Steps of the connect sequence reported to ConnectionStatueListener, in the order ConnectService
 * walks through them, followed by the two end states.
 */
public enum ConnectionStatus {
    CONNECTING,
    CONNECTED,
    READINGINFO,
    DEVICEVALIDATING,
    PASSWORDVALIDATING,
    SYNCHRONIZINGTIME,
    READINGCONNECTABLE,
    READINGFEATURE,
    READINGFRAMES,
    READINGTRIGGERS,
    READINGSENSORS,
    COMPLETED,
    CONNECTFAILED,
    DISCONNECTED
}
