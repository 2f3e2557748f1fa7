/*
 * Gives each connection test a bound ConnectService, a peer attached to answer the beacon's GATT
 * traffic, and a peripheral whose frame handler carries the shared MAC. The @Before method must
 * run first: it binds the service, runs the main looper so the binding callback stores the
 * service, and only then attaches the peer and builds the peripheral. connect() drives the service
 * with a listener that logs every status and error and answers any password prompt with
 * typedPassword. idle() advances Robolectric's paused main looper so that posted work runs.
 */
package com.melrelix.beaconplus.sdk;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.melrelix.beaconplus.sdk.enums.ConnectionStatus;
import com.melrelix.beaconplus.sdk.exception.MTException;
import com.melrelix.beaconplus.sdk.interfaces.ConnectionStatueListener;
import com.melrelix.beaconplus.sdk.interfaces.GetPasswordListener;
import com.melrelix.beaconplus.sdk.interfaces.MTCOperationCallback;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.BeaconGattPeer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Binds ConnectService as a caller does (through its LocalBinder) and connects it to the stand-in
 * beacon, collecting what the SDK hands the caller.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ConnectTestBase {
    /**
     * Shared by the peer and by the frame handler built in bindService, so both describe the same
     * device.
     */
    static final String MAC = "C3:00:1A:2B:3C:4D";

    final BeaconGattPeer peer = new BeaconGattPeer(MAC, "2.5.3");
    final List<ConnectionStatus> statuses = new ArrayList<>();
    final List<MTException> errors = new ArrayList<>();
    // What the caller types when asked for the password.
    String typedPassword = "";
    ConnectService service;
    MTPeripheral beacon;
    MTConnectionHandler handler;

    @Before
    public void bindService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, ConnectService.class);
        ConnectService created = Robolectric.setupService(ConnectService.class);
        // Robolectric does not make a binder for bindService on its own; registering the component
        // with the binder from created.onBind makes bindService hand that LocalBinder to the
        // connection below.
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), created.onBind(intent));
        app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = ((ConnectService.LocalBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The connection callback is posted to the main looper, so without this idle the service
        // field would still be null when connect() runs.
        idle(0);
        peer.attach();
        beacon = new MTPeripheral();
        beacon.mMTFrameHandler = new MTFrameHandler(MAC, -60, null);
        handler = beacon.mMTConnectionHandler;
    }

    void connect() {
        service.connect(beacon, new ConnectionStatueListener() {
            @Override
            public void onUpdateConnectionStatus(ConnectionStatus status, GetPasswordListener passwordListener) {
                statuses.add(status);
                // A non-null listener means the service is asking for the password; it is answered
                // at once, before this callback returns.
                if (passwordListener != null)
                    passwordListener.getPassword(typedPassword);
            }

            @Override
            public void onError(MTException e) {
                errors.add(e);
            }
        });
        // One second of looper time for the whole connection; tests then read the outcome from
        // statuses and errors.
        idle(1000);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    ConnectionStatus last() {
        // Throws IndexOutOfBoundsException if no status has arrived yet.
        return statuses.get(statuses.size() - 1);
    }

    // MTException keeps its code private; its toString carries it.
    static long code(MTException e) {
        // If the text has no code= followed by digits, replaceAll leaves it unchanged and
        // parseLong throws NumberFormatException.
        return Long.parseLong(e.toString().replaceAll(".*code=(\\d+).*", "$1"));
    }

    /** Records one operation result. */
    static class Result implements MTCOperationCallback {
        /**
         * Boxed, so null shows that the callback has not been called yet.
         */
        Boolean success;
        MTException error;

        @Override
        public void onOperation(boolean success, MTException e) {
            this.success = success;
            this.error = e;
        }
    }
}
