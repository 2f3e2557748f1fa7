/*
 * Only names the two writes; the sub-codes 0 and 2 are matched elsewhere, not stored here.
 */
package com.melrelix.beaconplus.sdk.enums;

/**
 * The two line-beacon key writes. Each has its own callback, picked by the sub-code of the
 * command 41 acknowledgement (0 for HWIDAndVendorKey, 2 for LotKey).
 */
public enum LineBeaconEnum {
    HWIDAndVendorKey,
    LotKey
}
