/*
 * Checks configuration commands on a connected beacon, each test starting only after connectFirst
 * has seen COMPLETED. Each call goes to the handler with a Result callback, and idling the looper
 * lets the write and the beacon's reply go through. The test then asserts both the callback
 * outcome and the state the BeaconGattPeer recorded, such as slot data, connectable modes,
 * password, name and sensor fields. The expected values show the wire layout of slot frames,
 * trigger fields, broadcast-rate masks and alarm windows.
 */
package com.melrelix.beaconplus.sdk;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.Connectable;
import com.melrelix.beaconplus.sdk.enums.ConnectionStatus;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.enums.TriggerType;
import com.melrelix.beaconplus.sdk.frames.IBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.UidFrame;
import com.melrelix.beaconplus.sdk.model.Trigger;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.BeaconGattPeer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Configuration calls on a connected beacon, checked on the beacon's state. */
public class ConnectConfigureTest extends ConnectTestBase {

    @Before
    public void connectFirst() {
        connect();
        assertEquals(ConnectionStatus.COMPLETED, last());
    }

    /**
     * Skips the first two bytes of a slot's data; the tests check its leading byte separately.
     */
    private static String slotHex(byte[] data) {
        return Tools.bytesToHexString(Arrays.copyOfRange(data, 2, data.length));
    }

    @Test
    public void slotFramesAndConnectableModes() {
        UidFrame uid = new UidFrame();
        uid.setFrameType(FrameType.FrameUID);
        uid.setNamespaceId("AABBCCDDEEFF00112233");
        uid.setInstanceId("445566778899");
        uid.setAdvInterval(700);
        Result uidResult = new Result();
        handler.writeSlotFrame(uid, 0, uidResult);
        idle(300);
        assertTrue(uidResult.success);
        assertEquals(0x00, peer.slots[0].data[0]);
        // The 10-byte namespace is followed directly by the 6-byte instance.
        assertEquals("AABBCCDDEEFF00112233445566778899", slotHex(peer.slots[0].data));
        assertEquals(700, peer.slots[0].interval);
        // The fastest always-advertising slot (0) is the connectable one.
        assertArrayEquals(new int[]{0, 3, 3, 3, 3, 3}, peer.modes);

        // iBeacon data goes in two packets.
        IBeaconFrame iBeacon = new IBeaconFrame();
        iBeacon.setFrameType(FrameType.FrameiBeacon);
        iBeacon.setUuid("01234567-89AB-CDEF-0123-456789ABCDEF");
        iBeacon.setMajor(7);
        iBeacon.setMinor(300);
        iBeacon.setAdvInterval(600);
        Result iBeaconResult = new Result();
        handler.writeSlotFrame(iBeacon, 1, iBeaconResult);
        idle(300);
        assertTrue(iBeaconResult.success);
        assertEquals((byte) 0xA0, peer.slots[1].data[0]);
        // The UUID is written without dashes, then major 7 as 0007 and minor 300 as 012C.
        assertEquals("0123456789ABCDEF0123456789ABCDEF0007012C00", slotHex(peer.slots[1].data));
        // With an interval of 600 against slot 0's 700, slot 1 is now the fastest and takes the
        // connectable mode.
        assertArrayEquals(new int[]{3, 0, 3, 3, 3, 3}, peer.modes);

        Result off = new Result();
        handler.updateConnectable(Connectable.CONNECTABLE_NO, off);
        idle(300);
        assertTrue(off.success);
        assertEquals(Connectable.CONNECTABLE_NO, handler.mTConnectionFeature.getConnectable());
        // Turning connectability off puts every slot in mode 3 and updates the locally held
        // feature as well.
        assertArrayEquals(new int[]{3, 3, 3, 3, 3, 3}, peer.modes);
    }

    @Test
    public void triggerAndBroadcastRate() {
        Trigger trigger = new Trigger();
        trigger.setCurSlot(3);
        trigger.setTriggerType(TriggerType.TEMPERATURE_ABOVE_ALARM);
        trigger.setCondition(28);
        trigger.setAdvInterval(800);
        trigger.setRadioTxpower(4);
        trigger.setAlwaysAdvertising(false);
        List<Boolean> set = new ArrayList<>();
        handler.setTriggerCondition(trigger, (success, e) -> set.add(success));
        idle(300);
        assertEquals(Arrays.asList(true), set);
        BeaconGattPeer.Slot slot = peer.slots[3];
        // TEMPERATURE_ABOVE_ALARM is stored as trigger code 1, and the condition, interval, tx
        // power and always-advertise flag reach slot 3 unchanged.
        assertEquals("1/28/800/4/false", slot.triggerCode + "/" + slot.triggerCondition + "/"
                + slot.triggerInterval + "/" + slot.triggerTx + "/" + slot.alwaysAdvertise);

        // Slot 0 is fast already (mask 0x01); slot 2 joins it.
        Result rate = new Result();
        // Slot 2 gives bit 1<<2 = 0x04, and combined with the existing 0x01 that makes 0x05.
        handler.setBroadcastRate(handler.calculateBroadCastRate(2, 1), rate);
        idle(300);
        assertTrue(rate.success);
        assertEquals(0x05, peer.broadcastRate);
    }

    @Test
    public void passwordChangeRemovalAndFactoryReset() {
        Result change = new Result();
        handler.modifyPassword("pw-new", change);
        idle(300);
        assertTrue(change.success);
        assertEquals("pw-new", peer.password);

        Result removal = new Result();
        handler.removePassword(removal);
        idle(300);
        assertTrue(removal.success);
        assertNull(peer.password);

        // This change is queued without idling, so the password write and the reset below both
        // complete during the next idle.
        handler.modifyPassword("pw-2", new Result());
        peer.deviceName = "Renamed";
        // The reset command's write fails.
        peer.failedWrites.add(GattUuids.COMMAND_CHARACTER_UUID);
        Result failed = new Result();
        handler.resetFactorySetting(failed);
        idle(300);
        assertFalse(failed.success);
        assertEquals("Renamed", peer.deviceName);
        peer.failedWrites.clear();

        Result reset = new Result();
        handler.resetFactorySetting(reset);
        idle(300);
        assertTrue(reset.success);
        // A successful reset clears the password again and brings back the name "Peer-01".
        assertNull(peer.password);
        assertEquals("Peer-01", peer.deviceName);
    }

    @Test
    public void deviceNameThenPowerOff() {
        Result name = new Result();
        handler.modifyDeviceName("Dock-7".getBytes(), name);
        idle(300);
        assertNull(name.success);  // delivered 500 ms after the reply
        idle(300);
        assertTrue(name.success);
        assertEquals("Dock-7", peer.deviceName);

        Result off = new Result();
        handler.powerOff(off);
        // Powering off also drops the link, so the last status reported is DISCONNECTED.
        idle(500);
        assertTrue(off.success);
        assertTrue(peer.poweredOff);
        assertEquals(ConnectionStatus.DISCONNECTED, last());
    }

    @Test
    public void sensorSettings() {
        Result acc = new Result();
        handler.setAccValue(acc, 3, 250, 1000);
        idle(300);
        assertTrue(acc.success);
        // Rate index, threshold and duration are stored on the beacon exactly as passed.
        assertEquals("3/250/1000", peer.accOdr + "/" + peer.accThreshold + "/" + peer.accDuration);

        Result alarm = new Result();
        handler.setAlarmTime("08:30", "12:00", 1, "13:00", "18:15", 1, "20:00", "23:59", 0, alarm);
        idle(300);
        assertTrue(alarm.success);
        // Each window is stored as flag, start and end in seconds since midnight: 08:30 gives
        // 8×3600+30×60 = 30600, 18:15 gives 65700 and 23:59 gives 86340.
        assertArrayEquals(new int[][]{{1, 30600, 43200}, {1, 46800, 65700}, {0, 72000, 86340}}, peer.alarms);
        // The beacon refuses the first window (it ends before it starts) and takes the others.
        Result refused = new Result();
        handler.setAlarmTime("12:00", "08:30", 1, "13:00", "18:15", 1, "20:00", "23:59", 0, refused);
        idle(300);
        assertFalse(refused.success);

        Result sensitivity = new Result();
        Result status = new Result();
        // The two vibration writes are sent one after the other, each with its own idle, and both
        // must succeed.
        handler.setVibrationSensitivity(new byte[]{2}, sensitivity);
        idle(300);
        handler.setVibrationsensorStatus(new byte[]{1}, status);
        idle(300);
        assertTrue(sensitivity.success && status.success);
        assertEquals(2, peer.vibrationSensitivity);
        assertEquals(1, peer.vibrationStatus);

        Result sterilization = new Result();
        handler.setHighTemperatureSterilization(sterilization, 134, 4);
        idle(700);
        assertTrue(sterilization.success);
        assertEquals(134, peer.sterilizationTemp);
        assertEquals(4, peer.sterilizationCount);
    }

    @Test
    public void lateRepliesAndRepliesWithoutACallbackAreDropped() {
        peer.replyDelay = 4000;
        Result late = new Result();
        handler.updateConnectable(Connectable.CONNECTABLE_NO, late);
        idle(3000);
        // The reply delay of 4000 ms exceeds the timeout, so within 3000 ms the callback already
        // holds error 62008.
        assertEquals(62008L, code(late.error));
        // The reply arrives after the timeout took the callback, and is dropped.
        idle(1000);
        assertEquals(62008L, code(late.error));

        peer.replyDelay = 0;
        peer.password = "pw";
        // Without a callback the command is still sent and applied, and its reply has nothing to
        // deliver to.
        handler.removePassword(null);
        idle(300);
        assertNull(peer.password);
    }

    @Test
    public void lineBeaconKeys() {
        Result hwid = new Result();
        Result lot = new Result();
        // Both key writes are queued before a single idle, and the hex strings reach the beacon as
        // the same bytes.
        handler.getMtSlotHandler().setLineBeaconHwidAndVendorKey("0A0B0C0D0E", "11223344", hwid);
        handler.getMtSlotHandler().setLineBeaconLotKey("8877665544332211", lot);
        idle(300);
        assertTrue(hwid.success && lot.success);
        assertEquals("0A0B0C0D0E", Tools.bytesToHexString(peer.hwid));
        assertEquals("11223344", Tools.bytesToHexString(peer.vendorKey));
        assertEquals("8877665544332211", Tools.bytesToHexString(peer.lotKey));
    }
}
