/*
 * Stand-in for a real BLE beacon (a device): its advertising half. Used by the tests and the
 * README's runs, it puts the beacon's advertisements into the app's real BluetoothLeScanner scan
 * under Robolectric, as the radio would: only scans whose filters match get it, each through the
 * scan's own ScanCallback or PendingIntent. The bytes it sends are built here from the on-air
 * layouts (AD structures), not taken from any vendor.
 */
package standin;

import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.melrelix.beaconplus.sdk.Utils.Tools;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class BeaconAdvertiser {

    private static final int AD_FLAGS = 0x01;
    private static final int AD_UUID16_COMPLETE = 0x03;
    private static final int AD_NAME_COMPLETE = 0x09;
    private static final int AD_SERVICE_DATA16 = 0x16;
    private static final int AD_MANUFACTURER = 0xFF;

    private final Context context;
    private final BluetoothDevice device;

    /**
     * A beacon with the given MAC (colon form) and local name (null for none).
     */
    public BeaconAdvertiser(Context context, String mac, String name) {
        this.context = context.getApplicationContext();
        this.device = context.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
    }

    /**
     * Sends one advertisement, heard at rssi, to every running scan whose filters match it (a scan
     * without filters hears everything). Delivery is posted to the main looper, as the stack
     * calls back later; idle the looper to see it. Returns how many scans will get it.
     */
    public int advertise(int rssi, byte[] advertisement) {
        BluetoothLeScanner scanner = scanner(context);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement), rssi,
                SystemClock.elapsedRealtimeNanos());
        int reached = 0;
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(scanner).getActiveScans()) {
            if (!matches(scan.scanFilters(), result)) {
                continue;
            }
            reached++;
            // The scan's ScanSettings play no part in this stub. Each result goes out on its own
            // with CALLBACK_TYPE_ALL_MATCHES. Android differs: it batches results through
            // onBatchScanResults when a report delay is set, and it honours the first-match and
            // match-lost callback types.
            if (scan.scanCallback() != null) {
                new Handler(Looper.getMainLooper()).post(() ->
                        scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result));
            } else {
                new Handler(Looper.getMainLooper()).post(() -> fire(scan.pendingIntent(), result));
            }
        }
        return reached;
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }

    /**
     * What the stack does for a PendingIntent scan: the results ride in the fill-in extras.
     */
    private void fire(PendingIntent pendingIntent, ScanResult result) {
        ArrayList<ScanResult> results = new ArrayList<>();
        results.add(result);
        Intent fillIn = new Intent()
                .putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, results)
                .putExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
        try {
            pendingIntent.send(context, 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            // A cancelled scan hears nothing, as on a device.
        }
    }

    private static BluetoothLeScanner scanner(Context context) {
        return context.getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeScanner();
    }

    /**
     * A whole advertisement: flags (LE general discoverable, no BR/EDR), the complete list of the
     * 16-bit UUIDs the service data uses (what service-UUID scan filters look for), the given AD
     * structures, then the complete local name if name is not null.
     */
    public static byte[] advertisement(String name, byte[]... structures) {
        // No length limit is checked here. A legacy advertisement on air carries at most 31 bytes,
        // so the bytes built here can hold more than a real beacon could send in one
        // advertisement.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(structure(AD_FLAGS, new byte[]{0x06}));
        ByteArrayOutputStream uuids = new ByteArrayOutputStream();
        for (byte[] s : structures) {
            if ((s[1] & 0xff) == AD_SERVICE_DATA16) {
                uuids.write(s[2]);
                uuids.write(s[3]);
            }
        }
        if (uuids.size() > 0) {
            out.writeBytes(structure(AD_UUID16_COMPLETE, uuids.toByteArray()));
        }
        for (byte[] s : structures) {
            out.writeBytes(s);
        }
        if (name != null) {
            out.writeBytes(structure(AD_NAME_COMPLETE, name.getBytes(StandardCharsets.UTF_8)));
        }
        return out.toByteArray();
    }

    /**
     * Service data AD structure: the 16-bit UUID little-endian as on air, then the bytes given in
     * hex (spaces allowed), e.g. serviceData(0xFFE1, "A1 64 17 80 32 00").
     */
    public static byte[] serviceData(int uuid16, String hex) {
        return structure(AD_SERVICE_DATA16, withId(uuid16, hex));
    }

    /**
     * Manufacturer data AD structure: the company id little-endian, then the bytes given in hex.
     */
    public static byte[] manufacturerData(int company, String hex) {
        return structure(AD_MANUFACTURER, withId(company, hex));
    }

    private static byte[] withId(int id, String hex) {
        return Tools.byteMerger(new byte[]{(byte) id, (byte) (id >> 8)},
                Tools.hexStringToByte(hex.replace(" ", "")));
    }

    /**
     * [length][type][data], length counting the type byte.
     */
    private static byte[] structure(int type, byte[] data) {
        byte[] s = new byte[2 + data.length];
        s[0] = (byte) (1 + data.length);
        s[1] = (byte) type;
        System.arraycopy(data, 0, s, 2, data.length);
        return s;
    }
}
