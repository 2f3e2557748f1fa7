/*
 * Holds only the requirement, not the password itself or whether it was accepted.
 */
package com.melrelix.beaconplus.sdk.enums;

/**
 * Whether the beacon asks for a password after device validation.
 */
public enum PasswordState {
    PASSWORD_REQUIRE,
    PASSWORD_NO
}
