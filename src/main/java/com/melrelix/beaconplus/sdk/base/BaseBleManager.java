/*
 * Maps each mac to a Connection that holds its BluetoothGatt, a FIFO of pending requests and the
 * single request in flight. The read and write methods enqueue, and drain starts requests until
 * one is outstanding. The shared gattCallback passes each completion to the listener and then
 * calls complete, which matches it against current by type and UUID, clears current and drains
 * again. connect replaces a mac's Connection and disconnect removes it. All map and queue access
 * happens under this instance's lock, while connectGatt, disconnect and close run outside it.
 */
package com.melrelix.beaconplus.sdk.base;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.melrelix.beaconplus.sdk.BleGattListener;
import com.melrelix.beaconplus.sdk.Utils.LogUtils;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Holds one BluetoothGatt per mac and runs its reads and writes one at a time, in call order.
 * A GATT client accepts only one outstanding operation, and callers fire whole bursts (a slot
 * read is a write plus four reads) whose replies are matched by order alone.
 */
@SuppressWarnings("deprecation")
public class BaseBleManager {

    private static final String TAG = "BaseBleManager";
    private static volatile BaseBleManager instance;

    /**
     * Volatile because it is set from any thread and read on callback threads without the lock.
     * Each callback copies it to a local once, so a concurrent setGattListener(null) between the
     * check and the call cannot cause a NullPointerException.
     */
    private volatile BleGattListener gattListener;
    /**
     * Guarded by this. Keys are compared as exact strings.
     */
    private final Map<String, Connection> connections = new HashMap<>();

    /**
     * Kinds of request. complete matches these against the type of callback that arrived.
     */
    private static final int READ = 0;
    private static final int WRITE = 1;
    private static final int WRITE_DESCRIPTOR = 2;

    /**
     * One queued GATT operation. The characteristic is looked up when it starts, so calls made
     * before service discovery has finished still find it.
     */
    private static final class Request {
        final int type;
        final UUID service;
        final UUID characteristic;
        final UUID descriptor;
        /**
         * The caller's array is stored as given and set on the characteristic only when the
         * request starts.
         */
        final byte[] value;

        Request(int type, UUID service, UUID characteristic, UUID descriptor, byte[] value) {
            this.type = type;
            this.service = service;
            this.characteristic = characteristic;
            this.descriptor = descriptor;
            this.value = value;
        }

        // The UUID its completion callback carries.
        UUID target() {
            // Descriptor writes report the descriptor's UUID, and everything else reports the
            // characteristic's.
            return type == WRITE_DESCRIPTOR ? descriptor : characteristic;
        }
    }

    private static final class Connection {
        final BluetoothGatt gatt;
        /**
         * Only touched under the manager's lock.
         */
        final ArrayDeque<Request> queue = new ArrayDeque<>();
        // Started and waiting for its callback; null when the link is idle.
        Request current;
        // True while drain runs, so a callback delivered inside a gatt call (as Robolectric's
        // shadows do) lets the running loop start the next request instead of recursing.
        boolean draining;

        Connection(BluetoothGatt gatt) {
            this.gatt = gatt;
        }
    }

    /**
     * Used by connect(Context, String). Every event goes to the listener first and only then
     * frees the queue, so the listener sees results in the order the requests were made.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            BleGattListener listener = gattListener;
            if (listener != null)
                listener.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BleGattListener listener = gattListener;
            if (listener != null)
                listener.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            BleGattListener listener = gattListener;
            if (listener != null)
                listener.onCharacteristicRead(gatt, characteristic, status);
            // Called after the listener, so the next request cannot start before this result has
            // been handed on.
            complete(gatt, READ, characteristic.getUuid());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            BleGattListener listener = gattListener;
            if (listener != null)
                listener.onCharacteristicWrite(gatt, characteristic, status);
            complete(gatt, WRITE, characteristic.getUuid());
        }

        // Notifications are not queued operations; they may arrive at any time.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            BleGattListener listener = gattListener;
            if (listener != null)
                listener.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            BleGattListener listener = gattListener;
            // Descriptor reads are never queued, so there is nothing to complete.
            if (listener != null)
                listener.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            BleGattListener listener = gattListener;
            if (listener != null)
                listener.onWriteDescriptor(gatt, descriptor, status);
            complete(gatt, WRITE_DESCRIPTOR, descriptor.getUuid());
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            BleGattListener listener = gattListener;
            if (listener != null)
                listener.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            BleGattListener listener = gattListener;
            // Only the status is passed on; the new MTU value is not.
            if (listener != null)
                listener.onMtuChanged(gatt, status);
        }
    };

    private BaseBleManager() {
    }

    public static BaseBleManager getInstance() {
        if (instance == null) {
            synchronized (BaseBleManager.class) {
                if (instance == null) {
                    instance = new BaseBleManager();
                }
            }
        }
        return instance;
    }

    /**
     * Receives the events of every connection made by connect(Context, String).
     */
    public void setGattListener(BleGattListener listener) {
        this.gattListener = listener;
    }

    /**
     * Opens an LE link whose events go to the listener set through setGattListener.
     */
    public void connect(Context context, String mac) {
        connect(context, mac, gattCallback);
    }

    /**
     * Opens an LE link whose events go straight to the given callback. The caller then drives
     * that BluetoothGatt itself (SimplicityConnectOTAManager does), because this manager's queue
     * only advances on its own callback. A link already kept for this mac is closed first, so a
     * reconnect does not leave the old client registered.
     */
    public void connect(Context context, String mac, BluetoothGattCallback callback) {
        Connection old;
        synchronized (this) {
            // Removed under the lock so that enqueue and complete stop finding the old link before
            // it is closed.
            old = connections.remove(mac);
            if (old != null)
                old.queue.clear();
        }
        if (old != null)
            old.gatt.close();
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothDevice device = manager.getAdapter().getRemoteDevice(mac);
        // autoConnect false makes a direct connection attempt, and TRANSPORT_LE forces LE on
        // dual-mode devices.
        BluetoothGatt gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
        // No entry is stored on failure, so later requests for this mac are logged as not
        // connected and dropped.
        if (gatt == null) {
            LogUtils.e(TAG, "connectGatt failed " + mac);
            return;
        }
        synchronized (this) {
            // Requests made before this point find no Connection and are dropped with a log.
            connections.put(mac, new Connection(gatt));
        }
    }

    /**
     * Drops the pending requests, then disconnects and closes the link. Calling it again for the
     * same mac does nothing, which matters because GattCallback calls it once more when the
     * disconnection it causes is reported.
     */
    public void disconnect(String mac) {
        Connection connection;
        synchronized (this) {
            connection = connections.remove(mac);
            if (connection != null)
                connection.queue.clear();
        }
        if (connection == null)
            return;
        // Done after the entry is gone, so callbacks raised by these calls find no Connection to
        // advance.
        connection.gatt.disconnect();
        connection.gatt.close();
    }

    public void readCharacteristic(String mac, UUID service, UUID characteristic) {
        enqueue(mac, new Request(READ, service, characteristic, null, null));
    }

    public void writeCharacteristic(String mac, UUID service, UUID characteristic, byte[] value) {
        enqueue(mac, new Request(WRITE, service, characteristic, null, value));
    }

    public void writeDescriptor(String mac, UUID service, UUID characteristic, UUID descriptor, byte[] value) {
        enqueue(mac, new Request(WRITE_DESCRIPTOR, service, characteristic, descriptor, value));
    }

    private synchronized void enqueue(String mac, Request request) {
        Connection connection = connections.get(mac);
        if (connection == null) {
            LogUtils.e(TAG, "not connected " + mac);
            return;
        }
        connection.queue.add(request);
        // enqueue is synchronized, so drain and every gatt start call run with the lock held.
        drain(connection);
    }

    /**
     * Frees the link when the callback answers the request in flight. Callbacks of a replaced
     * gatt, or of a write made on the gatt directly, do not match and change nothing.
     */
    private synchronized void complete(BluetoothGatt gatt, int type, UUID uuid) {
        Connection connection = null;
        // Found by gatt identity, because the callback carries the gatt and not the mac.
        for (Connection c : connections.values()) {
            if (c.gatt == gatt)
                connection = c;
        }
        if (connection == null || connection.current == null)
            return;
        // For example, if a READ of a characteristic is in flight and a WRITE callback for that
        // same UUID arrives, it is ignored and current stays set.
        if (connection.current.type != type || !connection.current.target().equals(uuid))
            return;
        connection.current = null;
        drain(connection);
    }

    /**
     * Starts queued requests until one is in flight. A request that fails to start is skipped;
     * the callers' own timeouts report the missing reply.
     */
    private void drain(Connection connection) {
        // A callback delivered inside start reaches complete on the same thread (the lock is
        // reentrant), clears current and returns here. The outer loop then starts the next
        // request.
        if (connection.draining)
            return;
        connection.draining = true;
        try {
            while (connection.current == null && !connection.queue.isEmpty()) {
                Request request = connection.queue.poll();
                connection.current = request;
                boolean started = start(connection.gatt, request);
                // current is compared with request because a callback delivered during start may
                // already have cleared it. In that case nothing is logged.
                if (!started && connection.current == request) {
                    LogUtils.e(TAG, "request not started " + request.target());
                    connection.current = null;
                }
            }
        } finally {
            connection.draining = false;
        }
    }

    private boolean start(BluetoothGatt gatt, Request request) {
        // Null until service discovery has finished. The request is then skipped, not retried.
        BluetoothGattService service = gatt.getService(request.service);
        if (service == null)
            return false;
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(request.characteristic);
        if (characteristic == null)
            return false;
        switch (request.type) {
            case READ:
                return gatt.readCharacteristic(characteristic);
            case WRITE:
                // The characteristic object is shared by every request for that UUID, so its value
                // is set immediately before the write, under the lock.
                characteristic.setValue(request.value);
                return gatt.writeCharacteristic(characteristic);
            default:
                // A descriptor missing from the characteristic makes the request count as not
                // started.
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(request.descriptor);
                if (descriptor == null)
                    return false;
                descriptor.setValue(request.value);
                return gatt.writeDescriptor(descriptor);
        }
    }
}
