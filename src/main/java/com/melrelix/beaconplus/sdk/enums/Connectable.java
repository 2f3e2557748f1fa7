/*
 * A two-valued flag with no numeric code attached; callers map it to bytes themselves.
 */
package com.melrelix.beaconplus.sdk.enums;

/**
 * Whether the beacon accepts connections while advertising.
 */
public enum Connectable {
    CONNECTABLE_YES,
    CONNECTABLE_NO
}
