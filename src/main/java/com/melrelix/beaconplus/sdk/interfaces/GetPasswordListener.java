/*
 * Carries the password from the caller back into the waiting connection step.
 */
package com.melrelix.beaconplus.sdk.interfaces;

/**
 * Given to the caller while the beacon waits for its password.
 */
public interface GetPasswordListener {

    void getPassword(String password);
}
