/*
 * A generic single-method callback, where T is the type of each result delivered.
 */
package com.melrelix.beaconplus.sdk.interfaces;

/**
 * Delivers sensor replies. For history reads it is called once per record, and then with null
 * when the beacon signals the end of the stream.
 */
public interface MTSensorOperateCallback<T> {

    void onResult(T result);
}
