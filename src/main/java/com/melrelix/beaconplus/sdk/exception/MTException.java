/*
 * Carries a numeric code beside the message. No getter exposes the code, so toString is where it
 * shows: code 62008 with message "timeout" prints MTException{code=62008, message=timeout}.
 */
package com.melrelix.beaconplus.sdk.exception;

/**
 * Error handed to SDK callbacks (never thrown by the SDK itself). The code tells the failure
 * apart, for example 62008 for a timeout and 62009 for a device refusal; the message is the
 * exception message.
 */
public class MTException extends Exception {

    private final long code;

    public MTException(long code, String message) {
        super(message);
        this.code = code;
    }

    @Override
    public String toString() {
        return "MTException{code=" + code + ", message=" + getMessage() + '}';
    }
}
