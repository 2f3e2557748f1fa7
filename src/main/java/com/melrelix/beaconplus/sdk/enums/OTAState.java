/*
 * Holds no failure stage, so only progress is reported through this enum.
 */
package com.melrelix.beaconplus.sdk.enums;

/**
 * Stages of a firmware update reported through MtDfuListener.onOTAStateChanged.
 */
public enum OTAState {
    OTAStateEnablingDfuMode,
    OTAStateReConnecting,
    OTAStateStarting,
    OTAStateUploading,
    OTAStateDisconnecting,
    OTAStateCompleted
}
