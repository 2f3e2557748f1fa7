/*
 * The README's start command: runs the app with Robolectric as its Android host (GatewayHost),
 * MQTT on the local mosquitto (127.0.0.1:1883) and two stand-in beacons advertising, taps the
 * toggle as a user would, and prints what the main screen shows for a few seconds.
 * Run: mvn -q test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false
 */
package standin;

import android.widget.TextView;

import com.elnenia.minewgateway.DeviceSettings;
import com.elnenia.minewgateway.MainActivity;
import com.elnenia.minewgateway.R;
import com.elnenia.minewgateway.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AppRun {
    @Test
    public void run() {
        GatewayHost host = new GatewayHost();
        SettingsStore.INSTANCE.save(host.app, new DeviceSettings("127.0.0.1", 1883, null, null,
                false, false, "demo-01", "Demo", false, Collections.emptySet(), false));
        host.grantPermissions();
        MainActivity activity = host.launch().get();
        activity.findViewById(R.id.toggleButton).performClick();
        host.deliverServiceIntents();
        System.out.println("[0s] status: " + text(activity, R.id.statusText));

        BeaconAdvertiser ht = new BeaconAdvertiser(host.app, "C3:00:1A:2B:3C:01", "Sala-HT");
        BeaconAdvertiser ibeacon = new BeaconAdvertiser(host.app, "C3:00:1A:2B:3C:02", "Porta");
        for (int second = 1; second <= 6; second++) {
            ht.advertise(-58 - second % 3, BeaconAdvertiser.advertisement("Sala-HT",
                    BeaconAdvertiser.serviceData(0xFFE1, "A1 5A 1680 3A00")));
            ibeacon.advertise(-71, BeaconAdvertiser.advertisement("Porta", BeaconAdvertiser.manufacturerData(
                    0x004C, "0215 E2C56DB5DFFB48D2B060D0F5A71096E0 0001 0002 C5")));
            host.runUntil(1000, () -> false);
            System.out.println("[" + second + "s] status: " + text(activity, R.id.statusText));
            System.out.print(text(activity, R.id.deviceListText));
        }
        System.out.println(text(activity, R.id.footerText));
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
