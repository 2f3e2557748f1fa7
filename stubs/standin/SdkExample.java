/*
 * The README's SDK example: what a caller does with a beacon through the SDK, run with Robolectric
 * as the Android host against the stand-in beacon (BeaconAdvertiser advertising it into the real
 * scan, BeaconGattPeer answering its GATT link). It binds ConnectService, finds the beacon with
 * MTCentralManager's scan, connects, reads its frames, writes a URL slot, reads the temperature
 * and humidity history, updates the firmware and disconnects, printing each result.
 * Run: mvn -q test -Dtest=SdkExample -Dsurefire.failIfNoSpecifiedTests=false
 */
package standin;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.melrelix.beaconplus.sdk.ConnectService;
import com.melrelix.beaconplus.sdk.MTCentralManager;
import com.melrelix.beaconplus.sdk.MTConnectionHandler;
import com.melrelix.beaconplus.sdk.MTPeripheral;
import com.melrelix.beaconplus.sdk.SimplicityConnectOTAManager;
import com.melrelix.beaconplus.sdk.enums.ConnectionStatus;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.enums.OTAState;
import com.melrelix.beaconplus.sdk.exception.MTException;
import com.melrelix.beaconplus.sdk.frames.MinewFrame;
import com.melrelix.beaconplus.sdk.frames.UrlFrame;
import com.melrelix.beaconplus.sdk.interfaces.ConnectionStatueListener;
import com.melrelix.beaconplus.sdk.interfaces.GetPasswordListener;
import com.melrelix.beaconplus.sdk.interfaces.MtDfuListener;
import com.melrelix.beaconplus.sdk.model.SensorHTModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    static final String MAC = "C3:00:1A:2B:3C:4D";
    ConnectService service;
    ConnectionStatus status;
    boolean otaDone;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The stand-in beacon: password-protected, with one stored temperature/humidity record.
        BeaconGattPeer beaconSide = new BeaconGattPeer(MAC, "2.5.3");
        beaconSide.password = "sala-2024";
        beaconSide.addRecord(0x0C, 1_700_000_000, 22.5, 48.25);
        beaconSide.attach();

        // 1. Bind ConnectService through its LocalBinder.
        Intent intent = new Intent(app, ConnectService.class);
        // The binder comes from a ConnectService that Robolectric sets up apart from this call and
        // registers for the component, whereas on a device the system itself creates the service
        // when it is bound and hands its binder to the connection.
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(),
                Robolectric.setupService(ConnectService.class).onBind(intent));
        app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = ((ConnectService.LocalBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);

        // 2. Scan until the beacon shows up.
        List<MTPeripheral> seen = new ArrayList<>();
        MTCentralManager central = MTCentralManager.getInstance(app);
        central.setMTCentralManagerListener(peripherals -> {
            seen.clear();
            seen.addAll(peripherals);
        });
        central.startScan();
        new BeaconAdvertiser(app, MAC, "Sala-HT").advertise(-58, BeaconAdvertiser.advertisement("Sala-HT",
                BeaconAdvertiser.serviceData(0xFFE1, "A1 5A 1680 3A00")));
        run(500, () -> !seen.isEmpty());
        central.stopScan();
        MTPeripheral beacon = seen.get(0);
        System.out.println("found " + beacon.mMTFrameHandler.getMac() + " rssi=" + beacon.mMTFrameHandler.getRssi()
                + " name=" + beacon.mMTFrameHandler.getName());

        // 3. Connect; the listener sees each step and answers the password request.
        service.connect(beacon, new ConnectionStatueListener() {
            @Override
            public void onUpdateConnectionStatus(ConnectionStatus status, GetPasswordListener passwordListener) {
                SdkExample.this.status = status;
                System.out.println("status: " + status);
                if (passwordListener != null)
                    passwordListener.getPassword("sala-2024");
            }

            @Override
            public void onError(MTException e) {
                System.out.println("connection error: " + e);
            }
        });
        MTConnectionHandler handler = beacon.mMTConnectionHandler;
        run(2000, () -> status == ConnectionStatus.COMPLETED);
        for (MinewFrame frame : handler.allFrames)
            System.out.println("slot " + frame.getCurSlot() + ": " + frame.getFrameType() + " every "
                    + frame.getAdvInterval() + " ms " + frame.getMap());

        // 4. Configure: a URL frame in slot 2.
        UrlFrame url = new UrlFrame();
        url.setFrameType(FrameType.FrameURL);
        url.setUrlString("https://example.org/");
        url.setAdvInterval(1500);
        handler.writeSlotFrame(url, 2, (success, e) -> System.out.println("write URL slot 2: " + success
                + (e == null ? "" : " " + e)));
        run(500, () -> false);

        // 5. Read a sensor: the temperature/humidity history (null ends the stream).
        handler.getMtSensorHandler().readSensorHistory((byte) 0x0C, record -> {
            if (record == null) {
                System.out.println("HT history: end");
                return;
            }
            SensorHTModel ht = (SensorHTModel) record;
            System.out.println("HT history: date=" + ht.getDate() + " temperature=" + ht.getTemperature()
                    + " humidity=" + ht.getHumidity());
        });
        run(500, () -> false);

        // 6. Update the firmware from a file; the beacon restarts into its updater on the way.
        byte[] firmware = new byte[2000];
        new Random(7).nextBytes(firmware);
        File file = new File(app.getCacheDir(), "beacon-firmware.gbl");
        Files.write(file.toPath(), firmware);
        SimplicityConnectOTAManager.getInstance().startOTA(app, file.getPath(), handler, new MtDfuListener() {
            @Override
            public void onError(MTException e) {
                System.out.println("update error: " + e);
                otaDone = true;
            }

            @Override
            public void onOTAStateChanged(OTAState state) {
                System.out.println("update: " + state);
                otaDone = state == OTAState.OTAStateCompleted;
            }

            @Override
            public void onProgressChanged(int progress) {
                System.out.println("update: " + progress + " %");
            }
        });
        run(90_000, () -> otaDone);
        System.out.println("(stand-in) image received equals the file: " + Arrays.equals(firmware, beaconSide.otaImage));

        // 7. Disconnect.
        service.disconnect(beacon);
        System.out.println("disconnected");
    }

    /**
     * Runs the main looper (and its clock) in 100 ms steps until done holds or ms of looper time
     * pass; the short real pauses let the SDK's own threads go on.
     */
    static void run(long ms, BooleanSupplier done) throws InterruptedException {
        for (long t = 0; t < ms && !done.getAsBoolean(); t += 100) {
            // Looper time moves 100 ms per step while only 5 ms of real time pass, so waits here
            // end far sooner in real time than on a device, where the looper keeps real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }
}
