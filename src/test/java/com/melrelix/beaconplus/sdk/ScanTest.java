/*
 * Exercises MTCentralManager's beacon scan and DFU scan. BeaconAdvertiser instances push built
 * advertisement records to whatever scan is running, and the test then checks, field by field, the
 * MTFrameHandler that each peripheral carries. The manager comes from getInstance and may hold
 * earlier peripherals, so the scan test clears it first and stops its scans at the end. The other
 * tests call Tools, URLEncodeDecoder and MTFrameHandler.update directly, with no scan. Scan
 * results arrive only when the main looper runs, so every check on them follows idle().
 */
package com.melrelix.beaconplus.sdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Looper;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.Utils.URLEncodeDecoder;
import com.melrelix.beaconplus.sdk.frames.AccFrame;
import com.melrelix.beaconplus.sdk.frames.DeviceInfoFrame;
import com.melrelix.beaconplus.sdk.frames.GInfoFrame;
import com.melrelix.beaconplus.sdk.frames.HTFrame;
import com.melrelix.beaconplus.sdk.frames.IBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.InfoFrame;
import com.melrelix.beaconplus.sdk.frames.MinewFrame;
import com.melrelix.beaconplus.sdk.frames.TamperProofFrame;
import com.melrelix.beaconplus.sdk.frames.TlmFrame;
import com.melrelix.beaconplus.sdk.frames.UidFrame;
import com.melrelix.beaconplus.sdk.frames.UrlFrame;
import com.melrelix.beaconplus.sdk.frames.VibrationFrame;
import com.melrelix.beaconplus.sdk.interfaces.ScanResultListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.BeaconAdvertiser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.BeaconAdvertiser.advertisement;
import static standin.BeaconAdvertiser.manufacturerData;
import static standin.BeaconAdvertiser.serviceData;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * One entry per listener call, each holding the peripheral list passed to that call; last()
     * reads the newest.
     */
    private final List<List<MTPeripheral>> seen = new ArrayList<>();

    /**
     * Company ID 0x004C and the 02 15 prefix, then the UUID, major 0x0064 = 100, minor 0x00C8 =
     * 200 and power 0xC5, which as a signed byte is -59, as asserted below.
     */
    private static final byte[] IBEACON = manufacturerData(0x004C,
            "02 15 E2C56DB5DFFB48D2B060D0F5A71096E0 0064 00C8 C5");
    /**
     * Code A1, battery 0x64 = 100, temperature 0x1780 read as 8.8 fixed point (0x17 = 23, 0x80 /
     * 256 = 0.5, so 23.5) and humidity 0x3200 = 50.0.
     */
    private static final byte[] HT = serviceData(0xFFE1, "A1 64 1780 3200");

    @Test
    public void scanGivesOnePeripheralPerBeaconWithItsFrames() {
        MTCentralManager manager = MTCentralManager.getInstance(ctx);
        // Empties the manager so that the list sizes asserted below count only beacons heard in
        // this test.
        manager.clear();
        manager.setMTCentralManagerListener(seen::add);
        manager.startScan();

        BeaconAdvertiser ibeacon = new BeaconAdvertiser(ctx, "C3:00:00:00:00:0A", "IB-1");
        BeaconAdvertiser eddystone = new BeaconAdvertiser(ctx, "C3:00:00:00:00:0B", null);
        BeaconAdvertiser sensor = new BeaconAdvertiser(ctx, "C3:00:00:00:00:0C", "S-1");
        BeaconAdvertiser info = new BeaconAdvertiser(ctx, "C3:00:00:00:00:0D", "G-1");
        // advertise returns how many scans took the record: 1 while the beacon scan runs, and 0
        // for a record no filter matches or once the scans have stopped.
        assertEquals(1, ibeacon.advertise(-60, advertisement("IB-1", IBEACON)));
        eddystone.advertise(-70, advertisement(null,
                serviceData(0xFEAA, "00 EB 00112233445566778899 AABBCCDDEEFF 0000")));
        eddystone.advertise(-71, advertisement(null, serviceData(0xFEAA, "10 EB 03 6578616D706C65 07")));
        eddystone.advertise(-72, advertisement(null,
                serviceData(0xFEAA, "20 00 0BB8 1980 00000100 00002710")));
        sensor.advertise(-55, advertisement("S-1", HT));
        // Signed 8.8 axes: 0xFF80 = -128/256 = -0.5, 0x0040 = 64/256 = 0.25, 0x0100 = 1.0.
        sensor.advertise(-55, advertisement("S-1", serviceData(0xFFE1, "A2 64 FF80 0040 0100")));
        sensor.advertise(-55, advertisement("S-1", serviceData(0xFFE1, "AC 64 01")));
        // The latest record sets the RSSI, which is why this beacon reads -56 and the unnamed one
        // -72.
        sensor.advertise(-56, advertisement("S-1", serviceData(0xFFE1, "AE 64 01")));
        info.advertise(-80, advertisement("G-1",
                serviceData(0xFFE1, "B1 50 0102030405060708090A0B0C0D0E0F10")));
        info.advertise(-80, advertisement("G-1", serviceData(0xFFE1, "B3 50 53656E736F7237")));
        // Battery 0x50 = 80 comes from the B1 and B3 records. In B4, voltage 0x0BB8 = 3000, and
        // major 0x10 and minor 0x20 come back as the strings "16" and "32".
        info.advertise(-81, advertisement("G-1", serviceData(0xFFE1, "B4 0BB8 0010 0020 000000000000")));
        // Nothing the filters look for: the beacon scan never hears it.
        BeaconAdvertiser other = new BeaconAdvertiser(ctx, "C3:00:00:00:00:0E", "X");
        assertEquals(0, other.advertise(-40, advertisement("X", manufacturerData(0x0059, "0102"))));
        idle();

        List<MTPeripheral> list = last();
        // Indexes 0 to 3 match the order in which the beacons were first heard; the unmatched
        // advertiser is absent.
        assertEquals(4, list.size());

        MTFrameHandler a = list.get(0).mMTFrameHandler;
        assertEquals("C3:00:00:00:00:0A", a.getMac());
        assertEquals(-60, a.getRssi());
        assertEquals("IB-1", a.getName());
        // No record from this beacon carries a battery level, so -1 is returned.
        assertEquals(-1, a.getBattery());
        IBeaconFrame ib = only(a, IBeaconFrame.class);
        assertEquals("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", ib.getUuid());
        assertEquals(100, ib.getMajor());
        assertEquals(200, ib.getMinor());
        assertEquals(-59, ib.getTxPower());

        MTFrameHandler b = list.get(1).mMTFrameHandler;
        assertEquals(-72, b.getRssi());
        // None of its records carries a name, so the name stays null.
        assertNull(b.getName());
        assertEquals(3, b.getAdvFrames().size());
        UidFrame uid = only(b, UidFrame.class);
        assertEquals(-21, uid.getTxPower());
        assertEquals("00112233445566778899", uid.getNamespaceId());
        assertEquals("AABBCCDDEEFF", uid.getInstanceId());
        assertEquals("https://example.com", only(b, UrlFrame.class).getUrlString());
        TlmFrame tlm = only(b, TlmFrame.class);
        assertEquals(3000, tlm.getBatteryVol());
        assertEquals(25.5, tlm.getTemperature(), 0);
        assertEquals(256, tlm.getAdvCount());
        assertEquals(10000, tlm.getSecCount());

        MTFrameHandler c = list.get(2).mMTFrameHandler;
        assertEquals(-56, c.getRssi());
        assertEquals("S-1", c.getName());
        assertEquals(100, c.getBattery());
        assertEquals(4, c.getAdvFrames().size());
        HTFrame ht = only(c, HTFrame.class);
        assertEquals(23.5, ht.getTemperature(), 0);
        assertEquals(50.0, ht.getHumidity(), 0);
        AccFrame acc = only(c, AccFrame.class);
        assertEquals(-0.5, acc.getXAxis(), 0);
        assertEquals(0.25, acc.getYAxis(), 0);
        assertEquals(1.0, acc.getZAxis(), 0);
        assertTrue(only(c, VibrationFrame.class).isVibrationStatus());
        assertEquals(1, only(c, TamperProofFrame.class).getTamperProofStatus());

        MTFrameHandler d = list.get(3).mMTFrameHandler;
        assertEquals(80, d.getBattery());
        assertEquals("01020304-0506-0708-090A-0B0C0D0E0F10", only(d, GInfoFrame.class).getUuid());
        assertEquals("Sensor7", only(d, DeviceInfoFrame.class).getName());
        InfoFrame inf = only(d, InfoFrame.class);
        assertEquals(3000, inf.getBatteryVoltage());
        assertEquals("16", inf.getMajor());
        assertEquals("32", inf.getMinor());
        assertEquals("G-1", inf.getName());

        // A second advertisement updates the peripheral and its frame in place.
        sensor.advertise(-50, advertisement("S-1", serviceData(0xFFE1, "A1 5A 1900 2800")));
        idle();
        // Still four entries: the MAC is already known, so no new peripheral is added.
        assertEquals(4, last().size());
        // c is the handler read before this advertisement and already shows the new values: RSSI
        // -50, battery 0x5A = 90, temperature 0x1900 = 25.0.
        assertEquals(-50, c.getRssi());
        assertEquals(90, c.getBattery());
        assertEquals(25.0, only(c, HTFrame.class).getTemperature(), 0);

        manager.stopScan();
        int calls = seen.size();
        // After stopScan the record reaches no scan, and the listener gets no further call.
        assertEquals(0, sensor.advertise(-50, advertisement("S-1", HT)));
        idle();
        assertEquals(calls, seen.size());

        // clear() followed by a new scan lists only the beacons heard since then, here just one.
        manager.clear();
        manager.startScan();
        ibeacon.advertise(-61, advertisement("IB-1", IBEACON));
        idle();
        assertEquals(1, last().size());
        manager.stopScan();
    }

    @Test
    public void dfuScanHearsUnfilteredDevicesThroughItsCallback() {
        List<Object[]> heard = new ArrayList<>();
        MTCentralManager manager = MTCentralManager.getInstance(ctx);
        manager.scanDfuDevice(new ScanResultListener() {
            @Override
            public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
                heard.add(new Object[]{device.getAddress(), rssi, scanRecord});
            }

            @Override
            public void onScanFailed(int errorCode) {
            }
        });
        BeaconAdvertiser dfu = new BeaconAdvertiser(ctx, "C3:00:00:00:00:0F", "OTA-MBP");
        byte[] adv = advertisement("OTA-MBP");
        assertEquals(1, dfu.advertise(-65, adv));
        // Nothing is delivered inside advertise; idle() runs the callback on the main looper.
        assertTrue(heard.isEmpty());
        idle();
        // The DFU scan takes a record that the beacon filters would skip, and it passes on the
        // address, the RSSI and the same raw bytes.
        assertEquals(1, heard.size());
        assertEquals("C3:00:00:00:00:0F", heard.get(0)[0]);
        assertEquals(-65, heard.get(0)[1]);
        assertArrayEquals(adv, (byte[]) heard.get(0)[2]);

        manager.stopScanDfuDevice();
        // After stopScanDfuDevice no scan takes the record.
        assertEquals(0, dfu.advertise(-65, adv));
    }

    @Test
    public void toolsByteOrderHexAndCommandFrame() {
        // intToBytes is big-endian; bytesToInt reads the bytes back as signed and bytesToLong as
        // unsigned, so -2 comes back as 0xFFFFFFFE.
        assertArrayEquals(new byte[]{0x12, 0x34, 0x56, 0x78}, Tools.intToBytes(0x12345678));
        assertEquals(-2, Tools.bytesToInt(Tools.intToBytes(-2)));
        assertEquals(0xFFFFFFFEL, Tools.bytesToLong(Tools.intToBytes(-2)));
        // Only the low two bytes are kept: 0x12ABCD gives AB CD.
        assertArrayEquals(new byte[]{(byte) 0xAB, (byte) 0xCD}, Tools.intToBytes2(0x12ABCD));
        assertEquals(0xFFFE, Tools.bytesToInt2(new byte[]{(byte) 0xFF, (byte) 0xFE}));
        // Reads big-endian with unsigned bytes, and returns 0 for null or empty input.
        assertEquals(0x0102FF, Tools.toInt(new byte[]{1, 2, (byte) 0xFF}));
        assertEquals(0, Tools.toInt(null));
        assertEquals(0, Tools.toInt(new byte[0]));

        // Hex output is upper case; parsing accepts either case and returns null for an odd
        // length, a non-hex digit or null input.
        assertEquals("0AF0", Tools.bytesToHexString(new byte[]{0x0A, (byte) 0xF0}));
        assertEquals("", Tools.bytesToHexString(null));
        assertEquals("", Tools.bytesToHexString(new byte[0]));
        assertArrayEquals(new byte[]{0x0A, (byte) 0xF0}, Tools.hexStringToByte("0af0"));
        assertArrayEquals(new byte[]{0x0A, (byte) 0xF0}, Tools.hexStringToByte("0AF0"));
        assertNull(Tools.hexStringToByte("ABC"));
        assertNull(Tools.hexStringToByte("0G"));
        assertNull(Tools.hexStringToByte(null));

        byte[] small = Tools.getWriteData((byte) 0x20, new byte[]{7, 8});
        // The layout shown: 1, data length + 1, the command byte, the data, then zeros up to a
        // 16-byte block.
        assertArrayEquals(new byte[]{1, 3, 0x20, 7, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, small);
        // 3 header bytes + 13 data bytes = 16 still fit one block; 14 data bytes make 17, so the
        // result grows to 32 bytes and its length byte reads 15.
        assertEquals(16, Tools.getWriteData((byte) 1, new byte[13]).length);
        byte[] two = Tools.getWriteData((byte) 1, new byte[14]);
        assertEquals(32, two.length);
        assertEquals(15, two[1]);
    }

    @Test
    public void urlCompressionRoundTrip() {
        byte[] www = URLEncodeDecoder.encodeUri("https://www.example.com/path");
        assertArrayEquals(Tools.hexStringToByte("01" + "6578616D706C65" + "00" + "70617468"), www);
        assertEquals("https://www.example.com/path", URLEncodeDecoder.decodeUrlFromUrlBytes(www));
        byte[] bare = URLEncodeDecoder.encodeUri("http://abc.org");
        assertArrayEquals(Tools.hexStringToByte("02" + "616263" + "08"), bare);
        assertEquals("http://abc.org", URLEncodeDecoder.decodeUrlFromUrlBytes(bare));
        // A scheme outside the table gives null, and so does a string with no scheme at all.
        assertNull(URLEncodeDecoder.encodeUri("ftp://abc.org"));
        assertNull(URLEncodeDecoder.encodeUriScheme("abc.org"));
    }

    @Test
    public void framesKeepOldValuesAndIgnoreWhatTheyDoNotKnow() {
        // Starts from one HT frame with battery 100 and 23.5 degrees, and the name N.
        MTFrameHandler h = new MTFrameHandler("C3:00:00:00:00:01", -60, advertisement("N", HT));
        // Too short for the HT layout: the values stay.
        h.update(-61, advertisement(null, serviceData(0xFFE1, "A1 50 19")));
        // Unknown code, and codes under the wrong UUID.
        h.update(-62, advertisement(null, serviceData(0xFFE1, "C7 64 00"),
                serviceData(0xFFE1, "A0 00 11"), serviceData(0xFEAA, "A1 64 1780 3200"),
                manufacturerData(0x004C, "10 05 01")));
        // After both updates the handler still holds that single HT frame with its first values,
        // and the name stays N because the later records carry none.
        HTFrame ht = only(h, HTFrame.class);
        assertEquals(1, h.getAdvFrames().size());
        assertEquals(100, ht.getBattery());
        assertEquals(23.5, ht.getTemperature(), 0);
        assertEquals("N", h.getName());

        // The URL ends at 0xFF; what follows is padding.
        h.update(-63, advertisement(null, serviceData(0xFEAA, "10 EB 00 616263 07 FF 7A 00")));
        assertEquals("http://www.abc.com", only(h, UrlFrame.class).getUrlString());
        // Too short for a URL: a frame without one, beside the frame held.
        h.update(-64, advertisement(null, serviceData(0xFEAA, "10")));
        // Frames keep their arrival order, with HT at 0, the earlier URL frame at 1 and the new
        // one at 2, so a short URL record adds a frame instead of replacing the one held.
        assertEquals("http://www.abc.com", ((UrlFrame) h.getAdvFrames().get(1)).getUrlString());
        assertNull(((UrlFrame) h.getAdvFrames().get(2)).getUrlString());

        // A structure running past the record ends the parse.
        byte[] cut = Tools.byteMerger(advertisement(null), new byte[]{0x05, 0x09, 0x41});
        h.update(-64, cut);
        assertEquals("N", h.getName());
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<MTPeripheral> last() {
        return seen.get(seen.size() - 1);
    }

    private static <T extends MinewFrame> T only(MTFrameHandler handler, Class<T> type) {
        T found = null;
        for (MinewFrame frame : handler.getAdvFrames()) {
            if (type.isInstance(frame)) {
                // Fails on a second match, so every call also proves there is exactly one frame of
                // that type.
                assertNull("one " + type.getSimpleName(), found);
                found = type.cast(frame);
            }
        }
        // Fails when no frame of that type is present.
        assertTrue("has " + type.getSimpleName(), found != null);
        return found;
    }
}
