/*
 * Checks sensor reads on a connected beacon, each test starting only after connectFirst has seen
 * COMPLETED. Records and settings are placed on the BeaconGattPeer, a read is issued through the
 * handler with got::add as callback, and the looper is idled. Every value the callback receives is
 * appended to got in arrival order, so list indices track the sequence of replies. The assertions
 * show which model each reply becomes and how its values are scaled.
 */
package com.melrelix.beaconplus.sdk;

import com.melrelix.beaconplus.sdk.enums.ConnectionStatus;
import com.melrelix.beaconplus.sdk.model.AccModel;
import com.melrelix.beaconplus.sdk.model.SensorAPModel;
import com.melrelix.beaconplus.sdk.model.SensorHTModel;
import com.melrelix.beaconplus.sdk.model.SensorMAGModel;
import com.melrelix.beaconplus.sdk.model.SensorPIRModel;
import com.melrelix.beaconplus.sdk.model.SensorSixAxisModel;
import com.melrelix.beaconplus.sdk.model.SensorSterilizationModel;
import com.melrelix.beaconplus.sdk.model.SensorTempModel;
import com.melrelix.beaconplus.sdk.model.SensorTimeModel;
import com.melrelix.beaconplus.sdk.model.VibrationSensorModel;
import com.melrelix.beaconplus.sdk.model.VibrationStatusModel;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Sensor reads on a connected beacon, each reply parsed into its model. */
public class ConnectSensorTest extends ConnectTestBase {
    /**
     * The timestamp in seconds for the first record; later records add 1, 2 and so on so each read
     * can be told apart.
     */
    static final int DATE = 1_700_000_000;
    /**
     * Holds every callback value in arrival order, including the null that ends each history
     * stream.
     */
    final List<Object> got = new ArrayList<>();

    @Before
    public void connectFirst() {
        connect();
        assertEquals(ConnectionStatus.COMPLETED, last());
    }

    @Test
    public void historyStreamsEndWithNull() {
        // The records read the same under a decimal-comma locale.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        // Each record is a command byte, a timestamp and that sensor's values.
        peer.addRecord(0x0C, DATE, 25.5, 60.25);
        peer.addRecord(0x33, DATE + 1, -0.5);
        peer.addRecord(0x2A, DATE + 2, 1.5, -0.5, 0.25);
        peer.addRecord(0x2D, DATE + 3, 1.5, 2, -1);
        peer.addRecord(0x30, DATE + 4, 1000.5);
        // One read per command, each followed by its own idle, so every record arrives before the
        // next command's.
        for (int cmd : new int[]{0x0C, 0x33, 0x2A, 0x2D, 0x30}) {
            handler.getMtSensorHandler().readSensorHistory((byte) cmd, got::add);
            idle(300);
        }
        // Five streams of one record and one closing null each give 10 entries, with nulls at the
        // odd indices.
        assertEquals(10, got.size());
        for (int i = 1; i < 10; i += 2)
            assertNull(got.get(i));

        // The beacon lists an HT slot, so 0x0C records become SensorHTModel.
        SensorHTModel ht = (SensorHTModel) got.get(0);
        assertEquals(DATE, ht.getDate());
        assertEquals(25.5f, ht.getTemperature(), 0.001);
        assertEquals(60.25f, ht.getHumidity(), 0.001);
        SensorTempModel temp = (SensorTempModel) got.get(2);
        assertEquals(DATE + 1, temp.getDate());
        assertEquals(-0.5f, temp.getTemperature(), 0.001);
        SensorSixAxisModel acc = (SensorSixAxisModel) got.get(4);
        assertEquals(DATE + 2, acc.getDate());
        assertEquals(1.5, acc.getA_XAxis(), 0.001);
        assertEquals(-0.5, acc.getA_YAxis(), 0.001);
        assertEquals(0.25, acc.getA_ZAxis(), 0.001);
        SensorMAGModel mag = (SensorMAGModel) got.get(6);
        // The magnetometer record was added as 1.5, 2 and -1 and reads back ten times larger, as
        // 15, 20 and -10.
        assertEquals(15.0, mag.getXAxis(), 0.001);
        assertEquals(20.0, mag.getYAxis(), 0.001);
        assertEquals(-10.0, mag.getZAxis(), 0.001);
        SensorAPModel ap = (SensorAPModel) got.get(8);
        assertEquals(DATE + 4, ap.getDate());
        assertEquals(1000.5, ap.getPressure(), 0.0001);
        Locale.setDefault(locale);
    }

    @Test
    public void pirAccAlarmAndVibrationInquiries() {
        handler.getMtSensorHandler().readSensorHistory((byte) 0x22, got::add);
        idle(300);
        // The PIR read delivers a single model with no closing null, which is why the acceleration
        // reply lands at index 1.
        SensorPIRModel pir = (SensorPIRModel) got.get(0);
        assertEquals(peer.pirTime, pir.getTime());
        assertTrue(pir.isRepeatTrigger());

        peer.accOdr = 4;
        peer.accThreshold = 320;
        peer.accDuration = 90;
        handler.inquireAccValue(got::add);
        idle(300);
        AccModel acc = (AccModel) got.get(1);
        assertTrue(acc.isSuccess());
        assertEquals("4/320/90", acc.getOdr() + "/" + acc.getWakeupThreshold() + "/" + acc.getWakeupDuration());

        // The three windows land at indices 2, 3 and 4. Window 2 carries 30600 to 43200 s, which
        // reads back as 8:30 to 12:0, with minutes not zero-padded.
        peer.alarms[1] = new int[]{1, 30600, 43200};
        handler.inquireAlarmTime(got::add);
        idle(300);
        SensorTimeModel window = (SensorTimeModel) got.get(3);
        assertEquals(2, window.getTimeInterval());
        assertEquals(1, window.getTimeSwitch());
        assertEquals("8:30-12:0", window.getStartHour() + ":" + window.getStartMinute() + "-"
                + window.getEndHour() + ":" + window.getEndMinute());
        assertEquals(3, ((SensorTimeModel) got.get(4)).getTimeInterval());

        peer.vibrationSensitivity = 2;
        peer.vibrationStatus = 1;
        handler.inquireVibrationSensitivity(got::add);
        idle(300);
        handler.inquireVibrationsensorStatus(got::add);
        idle(300);
        // The two vibration inquiries follow at indices 5 and 6.
        assertEquals(2, ((VibrationSensorModel) got.get(5)).getVibrationState());
        assertEquals(1, ((VibrationStatusModel) got.get(6)).getVibrationStatus());
        // No timeout fires afterwards: each reply cancelled its own.
        idle(7000);
        assertEquals(7, got.size());
    }

    @Test
    public void sterilizationValueHistoryAndClean() {
        handler.inquireSterilizationValue(got::add);
        idle(300);
        SensorSterilizationModel value = (SensorSterilizationModel) got.get(0);
        assertEquals(peer.sterilizationStartTemp, value.getStartTemp());
        assertEquals(peer.sterilizationEndTemp, value.getEndTemp());

        // A sterilization record at 134 degrees with count 5, read back through the history call.
        peer.addRecord(0x48, DATE, 134, 5);
        handler.readHighTempSterilizationHistory(new byte[]{0}, got::add);
        idle(300);
        SensorSterilizationModel record = (SensorSterilizationModel) got.get(1);
        assertEquals(DATE, record.getTime());
        assertEquals(134, record.getSterilizationTemp());
        assertEquals(5, record.getSterilizationCount());

        handler.cleanHighTempSterilizationHistory(got::add);
        idle(300);
        assertTrue(((SensorSterilizationModel) got.get(2)).isSuccess());
        handler.readHighTempSterilizationHistory(new byte[]{0}, got::add);
        idle(300);
        SensorSterilizationModel none = (SensorSterilizationModel) got.get(3);
        // Once the history is cleaned, the next read returns a model with success false and tag
        // -1.
        assertFalse(none.isSuccess());
        assertEquals(-1, none.getTag());
    }
}
