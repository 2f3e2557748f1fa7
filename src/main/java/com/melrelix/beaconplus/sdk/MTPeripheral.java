/*
 * Pairs one scanned device's advertisement state with a connection handler of its own; both fields
 * are public and set without any locking.
 */
package com.melrelix.beaconplus.sdk;

/**
 * One scanned device: what its advertisements say (mMTFrameHandler, set by MTCentralManager) and
 * the handler for a connection to it (mMTConnectionHandler). ConnectService.connect uses the
 * connection handler straight away and never creates one, so every peripheral comes with its own.
 */
public class MTPeripheral {

    public MTFrameHandler mMTFrameHandler;
    public MTConnectionHandler mMTConnectionHandler = new MTConnectionHandler();

    public MTPeripheral() {
    }
}
