/*
 * Checks the two firmware update paths against the peer that the base class connects: the two-step
 * manager, given a file path and the connection handler, and the TeLink manager, given the MAC and
 * the image bytes. Each path is followed through a listener that records states or stages, the
 * last progress value and any error. The result is then compared with what the peer stored in
 * otaImage. Success cases also check the 0xFF padding the peer receives; failure cases read the
 * numeric code out of the MTException.
 */
package com.melrelix.beaconplus.sdk;

import com.melrelix.beaconplus.sdk.constants.Constants;
import com.melrelix.beaconplus.sdk.enums.OTAState;
import com.melrelix.beaconplus.sdk.exception.MTException;
import com.melrelix.beaconplus.sdk.interfaces.MtDfuListener;
import com.melrelix.beaconplus.sdk.telinkota.OTAStateCallback;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import static com.melrelix.beaconplus.sdk.enums.ConnectionStatus.COMPLETED;
import static com.melrelix.beaconplus.sdk.enums.ConnectionStatus.DISCONNECTED;
import static com.melrelix.beaconplus.sdk.enums.OTAState.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Firmware updates through both managers against the stand-in, and their error paths. */
public class FirmwareUpdateTest extends ConnectTestBase {
    final byte[] image = new byte[1000];

    {
        // A fixed seed gives the same 1000 bytes on every run, so the expected images can be built
        // from it.
        new Random(13).nextBytes(image);
    }

    /** Follows a two-step update. */
    static class Dfu implements MtDfuListener {
        final List<OTAState> states = new ArrayList<>();
        int progress;
        MTException error;

        @Override
        public void onError(MTException e) {
            error = e;
        }

        @Override
        public void onOTAStateChanged(OTAState state) {
            states.add(state);
        }

        @Override
        public void onProgressChanged(int progress) {
            this.progress = progress;
        }
    }

    /** Follows a TeLink update. */
    static class TeLink implements OTAStateCallback {
        final List<String> stages = new ArrayList<>();
        int progress;
        MTException error;

        @Override
        public void onError(MTException e) {
            error = e;
        }

        @Override
        public void onOtaProgressUpdate(int progress) {
            this.progress = progress;
        }

        @Override
        public void onOtaing() {
            stages.add("otaing");
        }

        @Override
        public void onOtaComplete() {
            stages.add("complete");
        }
    }

    String file(byte[] firmware) throws Exception {
        // Written under the app's cache dir. The manager only receives the path, so a path with no
        // file behind it gives the missing-file error in the second test.
        File f = File.createTempFile("firmware", ".gbl", RuntimeEnvironment.getApplication().getCacheDir());
        Files.write(f.toPath(), firmware);
        return f.getPath();
    }

    /**
     * Starts the two-step update as a caller does. The manager works on threads of its own too, so
     * the looper is idled in steps, with short real pauses, until the update ends (at most 20 s).
     */
    Dfu simplicity(String path) throws InterruptedException {
        Dfu dfu = new Dfu();
        SimplicityConnectOTAManager.getInstance().startOTA(RuntimeEnvironment.getApplication(), path, handler, dfu);
        long end = System.currentTimeMillis() + 20_000;
        // Stops on an error, on OTAStateCompleted or at the 20 s wall-clock limit; after a timeout
        // the Dfu comes back unfinished and the assertions on its states fail.
        while (dfu.error == null && !dfu.states.contains(OTAStateCompleted) && System.currentTimeMillis() < end) {
            // Each pass advances 200 ms of looper time, so a 60 s wait inside the manager takes
            // 300 passes, about 0.6 s of real sleep plus the work itself.
            idle(200);
            Thread.sleep(2);
        }
        return dfu;
    }

    @Test
    public void simplicityUpdateRunsWholeFromAConnectedSession() throws Exception {
        connect();
        assertEquals(COMPLETED, last());
        // 986 bytes: four 244-byte packets, then 10 bytes padded with 0xFF to 12.
        byte[] firmware = Arrays.copyOf(image, 986);
        Dfu dfu = simplicity(file(firmware));

        assertNull(dfu.error);
        assertEquals(Arrays.asList(OTAStateEnablingDfuMode, OTAStateStarting, OTAStateUploading,
                OTAStateDisconnecting, OTAStateCompleted), dfu.states);
        assertEquals(100, dfu.progress);
        // 4 × 244 + 12 = 988 bytes, so the expected copy is the firmware followed by 0xFF at
        // indexes 986 and 987.
        byte[] padded = Arrays.copyOf(firmware, 988);
        padded[986] = padded[987] = (byte) 0xFF;
        assertArrayEquals(padded, peer.otaImage);
        // isOTA is back to false once the update has completed.
        assertFalse(handler.isOTA);
    }

    @Test
    public void simplicityReportsMissingFileMissingServiceAndAnUpdaterNeverFound() throws Exception {
        // Removed before connecting, so the session lacks the update service from the start.
        peer.missingServices.add(Constants.SIMPLICITY_CONNECT_OTA_SERVICE_UUID);
        connect();
        String path = file(image);
        // The file check comes first: with the service also missing, the absent file still gives
        // 65000, and only the real file reaches the service lookup and gives 65001.
        assertEquals(65000L, code(simplicity(path + ".missing").error));
        assertEquals(65001L, code(simplicity(path).error));

        // The beacon restarts but its updater never advertises: the scan gives up after 60 s.
        peer.missingServices.clear();
        peer.updaterSilent = true;
        // Disconnects and connects again, so the new session is made after the service list was
        // restored.
        service.disconnect(beacon);
        connect();
        assertEquals(COMPLETED, last());
        Dfu dfu = simplicity(path);
        assertEquals(65005L, code(dfu.error));
        // The failure comes before any state is reported and before the peer stores an image.
        assertTrue(dfu.states.isEmpty());
        assertNull(peer.otaImage);
    }

    @Test
    public void teLinkUpdateRunsWholeOverTheSession() {
        // Set before connect(); the second test shows that with another revision the same update
        // never gets its write results.
        peer.software = Constants.software_telink;
        connect();
        assertEquals(COMPLETED, last());
        TeLink ota = new TeLink();
        TeLinkOTAManager.getInstance().startOTA(MAC, image, ota);
        // Only looper time is advanced here; unlike the two-step update, no real pauses are
        // needed.
        idle(1000);

        assertNull(ota.error);
        assertEquals(100, ota.progress);
        assertEquals(Arrays.asList("otaing", "complete"), ota.stages);
        // 63 packets of 16 bytes, the last one padded with 0xFF.
        byte[] padded = Arrays.copyOf(image, 1008);
        // 1000 / 16 = 62.5, so 63 packets carry 1008 bytes, and indexes 1000 to 1007 hold the 0xFF
        // padding.
        Arrays.fill(padded, 1000, 1008, (byte) 0xFF);
        assertArrayEquals(padded, peer.otaImage);
    }

    @Test
    public void teLinkWriteWithoutResultEndsInTimeout() {
        // The link drops halfway: the next packet is never answered.
        peer.software = Constants.software_telink;
        connect();
        TeLink ota = new TeLink() {
            @Override
            public void onOtaProgressUpdate(int progress) {
                super.onOtaProgressUpdate(progress);
                // Dropped at 50, so progress stays at 50 for the rest of the run, as asserted
                // below.
                if (progress == 50)
                    peer.dropLink();
            }
        };
        TeLinkOTAManager.getInstance().startOTA(MAC, image, ota);
        // After 4 s the drop already shows as DISCONNECTED, but the manager has not timed out yet;
        // one more second brings error 62008.
        idle(4000);
        assertEquals(DISCONNECTED, last());
        assertNull(ota.error);
        idle(1000);
        assertEquals(62008L, code(ota.error));
        assertEquals(50, ota.progress);

        // Another software revision: GattCallback keeps the write results from the manager.
        peer.software = "SW 3.0";
        connect();
        assertEquals(COMPLETED, last());
        ota = new TeLink();
        TeLinkOTAManager.getInstance().startOTA(MAC, image, ota);
        idle(5000);
        assertEquals(62008L, code(ota.error));
        // No write result ever arrives, so progress never leaves 0 and the same timeout code comes
        // back.
        assertEquals(0, ota.progress);
        // Neither interrupted upload leaves an image on the peer.
        assertNull(peer.otaImage);
    }
}
