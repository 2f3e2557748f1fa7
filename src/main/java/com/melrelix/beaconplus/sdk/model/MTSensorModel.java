/*
 * Holds only the success flag shared by every sensor result.
 */
package com.melrelix.beaconplus.sdk.model;

/**
 * Base of every sensor result. success is false when the request timed out or the beacon
 * refused it; a bare MTSensorModel is used for plain acknowledgements.
 */
public class MTSensorModel {

    /**
     * False by default, until setSuccess(true) is called.
     */
    private boolean success;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
