/*
 * Stand-in for the Android system around the app, with Robolectric as the host: it creates
 * GatewayService as the system would, lets MainActivity bind to it, hands the service every intent
 * the app starts for it (startService / startForegroundService), and runs the main looper in real
 * time so that MQTT replies from the client's threads reach the screen. Used by the tests and by
 * the README's start command (AppRun).
 */
package standin;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.work.testing.WorkManagerTestInitHelper;

import com.elnenia.minewgateway.GatewayService;
import com.elnenia.minewgateway.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public class GatewayHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final GatewayService service;

    public GatewayHost(boolean bluetoothOn) {
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        // Created up front, before any bind or start, unlike Android, which creates a service only
        // on its first bind or start.
        service = Robolectric.buildService(GatewayService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, GatewayService.class), service.onBind(null));
    }

    public GatewayHost() {
        this(true);
    }

    public void grantPermissions() {
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_SCAN",
                "android.permission.BLUETOOTH_CONNECT", "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.POST_NOTIFICATIONS");
    }

    public ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        deliverServiceIntents();
        return controller;
    }

    /** What the system does with the intents the app started for GatewayService. */
    public void deliverServiceIntents() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null
                    && GatewayService.class.getName().equals(intent.getComponent().getClassName())) {
                // Always passes flags 0 and start id 1, unlike Android, which gives each start
                // request its own start id.
                service.onStartCommand(intent, 0, 1);
            }
        }
    }

    /** Runs the main looper (and its clock) until done holds or timeoutMs of real time pass. */
    public boolean runUntil(long timeoutMs, BooleanSupplier done) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            deliverServiceIntents();
            if (done.getAsBoolean()) return true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return done.getAsBoolean();
    }
}
