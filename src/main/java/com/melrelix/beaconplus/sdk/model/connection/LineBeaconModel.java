/*
 * A plain holder for the three line-beacon keys. The fields are null until they are set.
 */
package com.melrelix.beaconplus.sdk.model.connection;

/**
 * Line-beacon keys of the connected beacon, as uppercase hex strings: hwid (5 bytes), vendor
 * key (4 bytes) and lot key (8 bytes).
 */
public class LineBeaconModel {

    /**
     * The expected lengths are 10, 8 and 16 hex characters, but the setters store any string
     * without checking it.
     */
    private String hwid;
    private String vendorKey;
    private String lotKey;

    public String getHwid() {
        return hwid;
    }

    public void setHwid(String hwid) {
        this.hwid = hwid;
    }

    public String getVendorKey() {
        return vendorKey;
    }

    public void setVendorKey(String vendorKey) {
        this.vendorKey = vendorKey;
    }

    public String getLotKey() {
        return lotKey;
    }

    public void setLotKey(String lotKey) {
        this.lotKey = lotKey;
    }
}
