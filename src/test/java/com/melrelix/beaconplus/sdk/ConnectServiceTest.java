/*
 * Exercises the connect sequence against a BeaconGattPeer and records every status and error the
 * handler reports. A full connect on firmware 2.5 shows the complete status order, the feature
 * flags, the frames built from slots, the triggers, the line-beacon keys and the system info.
 * Other tests change the peer (old firmware, missing service, wrong MAC in the challenge, wrong
 * password, silent commands, a dropped link) to show where the sequence stops and what it reports.
 * The last test checks that an OTA command turns the beacon's restart into an OTA success rather
 * than a disconnect.
 */
package com.melrelix.beaconplus.sdk;

import com.melrelix.beaconplus.sdk.constants.Constants;
import com.melrelix.beaconplus.sdk.enums.Connectable;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.enums.TriggerType;
import com.melrelix.beaconplus.sdk.enums.Version;
import com.melrelix.beaconplus.sdk.frames.IBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.MinewFrame;
import com.melrelix.beaconplus.sdk.frames.UidFrame;
import com.melrelix.beaconplus.sdk.frames.UrlFrame;
import com.melrelix.beaconplus.sdk.model.Trigger;
import com.melrelix.beaconplus.sdk.model.connection.LineBeaconModel;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.melrelix.beaconplus.sdk.enums.ConnectionStatus.*;
import static com.melrelix.beaconplus.sdk.enums.FrameType.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The connect sequence to COMPLETED, and its failure paths. */
public class ConnectServiceTest extends ConnectTestBase {

    @Test
    public void connectsWithPasswordAndReadsTheBeacon() {
        // The beacon and the typed password match. Slot 2 gets a temperature trigger so its fields
        // can be checked after the connect.
        peer.password = "pw-2024";
        typedPassword = "pw-2024";
        peer.slots[2].triggerCode = 1;
        peer.slots[2].triggerCondition = 30;
        peer.slots[2].triggerInterval = 800;
        peer.slots[2].triggerTx = 4;
        peer.slots[2].alwaysAdvertise = false;
        connect();

        // With a password on the beacon, PASSWORDVALIDATING sits between device validation and
        // time sync.
        assertEquals(Arrays.asList(CONNECTING, CONNECTED, READINGINFO, DEVICEVALIDATING, PASSWORDVALIDATING,
                SYNCHRONIZINGTIME, READINGCONNECTABLE, READINGFEATURE, READINGFRAMES, READINGTRIGGERS,
                READINGSENSORS, COMPLETED), statuses);
        assertTrue(errors.isEmpty());
        MTConnectionFeature feature = handler.mTConnectionFeature;
        // Firmware "2.5.3" gives six slots and VERSION2_5_X.
        assertEquals(6, feature.getSlotAtitude());
        assertEquals(Version.VERSION2_5_X, feature.getVersion());
        assertTrue(feature.isPasswordRequired());
        assertEquals(Connectable.CONNECTABLE_YES, feature.getConnectable());
        assertEquals(Arrays.asList(FrameUID, FrameURL, FrameTLM, FrameiBeacon, FrameHTSensor, FramePIRSensor,
                FrameLineBeacon, FrameDeviceInfo), feature.getSupportedSlots());
        assertEquals(Arrays.asList(TriggerType.PIR_DETECT, TriggerType.MOTION_DETECT,
                TriggerType.TEMPERATURE_ABOVE_ALARM), feature.supportTriggers);

        // Slots into frames, with the broadcast rate mask (0x01) applied per slot.
        List<FrameType> types = new ArrayList<>();
        for (MinewFrame frame : handler.allFrames)
            types.add(frame.getFrameType());
        // Frames follow slot order, which differs from the order of the supported-slot list.
        assertEquals(Arrays.asList(FrameUID, FrameiBeacon, FrameURL, FrameHTSensor, FrameLineBeacon, FramePIRSensor), types);
        UidFrame uid = (UidFrame) handler.allFrames.get(0);
        assertEquals("0102030405060708090A", uid.getNamespaceId());
        assertEquals("0B0C0D0E0F10", uid.getInstanceId());
        assertEquals(1000, uid.getAdvInterval());
        assertEquals(-4, uid.getAdvtxPower());
        IBeaconFrame iBeacon = (IBeaconFrame) handler.allFrames.get(1);
        assertEquals("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", iBeacon.getUuid());
        assertEquals(1, iBeacon.getMajor());
        assertEquals(2, iBeacon.getMinor());
        assertEquals("https://example.com/", ((UrlFrame) handler.allFrames.get(2)).getUrlString());
        // The broadcast-rate mask 0x01 gives slot 0 a rate of 1 and slot 1 a rate of 0.
        assertEquals(1, handler.allFrames.get(0).getBroadcastRate());
        assertEquals(0, handler.allFrames.get(1).getBroadcastRate());

        // Triggers (long layout of firmware 2.5), line-beacon keys, device name.
        assertEquals(6, handler.triggers.size());
        assertEquals(TriggerType.TRIGGER_SRC_NONE, handler.triggers.get(0).getTriggerType());
        Trigger trigger = handler.triggers.get(2);
        assertEquals(TriggerType.TEMPERATURE_ABOVE_ALARM, trigger.getTriggerType());
        assertEquals(30, trigger.getCondition());
        assertEquals(800, trigger.getAdvInterval());
        assertEquals(4, trigger.getRadioTxpower());
        assertFalse(trigger.isAlwaysAdvertising());
        LineBeaconModel line = (LineBeaconModel) handler.getMtSlotHandler().getSlotFrameModelMap().get(FrameLineBeacon);
        assertEquals("0102030405", line.getHwid());
        assertEquals("A1B2C3D4", line.getVendorKey());
        assertEquals("1122334455667788", line.getLotKey());
        assertEquals("Peer-01", handler.systeminfos.get(Constants.deviceName));
        assertEquals("2.5.3", handler.systeminfos.get(Constants.firmware));
    }

    @Test
    public void oldFirmwareUsesKeyV1AndSkipsPasswordTriggersAndSensors() {
        // Firmware 0.9.5 drops the password, trigger and sensor steps from the sequence and
        // switches the shared key bytes to the V1 table.
        peer.firmware = "0.9.5";
        connect();

        assertEquals(Arrays.asList(CONNECTING, CONNECTED, READINGINFO, DEVICEVALIDATING, SYNCHRONIZINGTIME,
                READINGCONNECTABLE, READINGFEATURE, READINGFRAMES, COMPLETED), statuses);
        assertSame(Constants.sKeyDataBytesV1, Constants.sKeyDataBytes);
        assertEquals(Version.VERSIONBASE, handler.mTConnectionFeature.getVersion());
        assertEquals(6, handler.allFrames.size());
    }

    @Test
    public void missingServiceOrWrongMacInChallengeFailsTheConnection() {
        // A missing service fails right after CONNECTED. A wrong MAC in the challenge fails after
        // READINGINFO, before DEVICEVALIDATING. Neither failure adds to errors.
        peer.missingServices.add(Constants.COMMUI_SERVICE_UUID);
        connect();
        assertEquals(Arrays.asList(CONNECTING, CONNECTED, CONNECTFAILED), statuses);

        peer.missingServices.clear();
        peer.wrongMacInChallenge = true;
        // Only statuses is cleared, so the second list holds only the second attempt.
        statuses.clear();
        connect();
        assertEquals(Arrays.asList(CONNECTING, CONNECTED, READINGINFO, CONNECTFAILED), statuses);
        assertTrue(errors.isEmpty());
    }

    @Test
    public void wrongPasswordIsReported() {
        peer.password = "pw-2024";
        typedPassword = "pw-2025";
        connect();

        // The sequence stops at PASSWORDVALIDATING and reports a single error with code 62003.
        assertEquals(PASSWORDVALIDATING, last());
        assertEquals(1, errors.size());
        assertEquals(62003L, code(errors.get(0)));
    }

    @Test
    public void triggerMasksWithTheTopBitSetAreRead() {
        connect();
        handler.mTConnectionFeature.supportTriggers.clear();
        // The top bit of the first byte adds TVOC_ABOVE_ALARM. 0xFF sets bits 0 to 7, adding the
        // eight enum values at positions 1 to 8.
        service.addTriggers((byte) 0x80, (byte) 0xFF);
        List<TriggerType> expected = new ArrayList<>(Arrays.asList(TriggerType.TVOC_ABOVE_ALARM));
        // Values 0 to 7 follow TRIGGER_SRC_NONE.
        expected.addAll(Arrays.asList(TriggerType.values()).subList(1, 9));
        assertEquals(expected, handler.mTConnectionFeature.supportTriggers);
    }

    @Test
    public void silentStepTimesOutAndDisconnects() {
        // A caller that hangs up mid-step (time sync, sensors) takes the step's timeout along.
        for (int silent : new int[]{10, 58}) {
            peer.silentCommands.add(silent);
            connect();
            service.disconnect(beacon);
            // Five seconds after hanging up, neither silent step has reported an error.
            idle(5000);
            peer.silentCommands.clear();
        }
        assertTrue(errors.isEmpty());

        // Left connected, a silent command 10 keeps the status at SYNCHRONIZINGTIME. Within 5 s it
        // times out with code 600001, and the GATT connection is closed.
        peer.silentCommands.add(10);
        connect();
        assertEquals(SYNCHRONIZINGTIME, last());
        assertTrue(errors.isEmpty());

        idle(5000);
        assertEquals(1, errors.size());
        assertEquals(600001L, code(errors.get(0)));
        assertEquals("Synchronize Time Timeout", errors.get(0).getMessage());
        assertTrue(shadowOf(handler.getGatt()).isClosed());
    }

    @Test
    public void droppedLinkIsReportedAndOtaTurnsItIntoOtaSuccess() {
        connect();
        assertEquals(COMPLETED, last());
        // A link dropped by the beacon is reported as DISCONNECTED within 500 ms.
        peer.dropLink();
        idle(500);
        assertEquals(DISCONNECTED, last());

        // Reconnects; then the OTA command makes the beacon restart into its updater.
        statuses.clear();
        connect();
        assertEquals(COMPLETED, last());
        List<Boolean> ota = new ArrayList<>();
        // The OTA callback reports true within a second. The status stays COMPLETED instead of
        // turning into DISCONNECTED when the beacon restarts.
        handler.updateByOTA(service, ota::add);
        idle(1000);
        assertEquals(Arrays.asList(true), ota);
        // The 25 s fallback is cancelled by the success.
        idle(25000);
        assertEquals(Arrays.asList(true), ota);
        assertEquals(COMPLETED, last());
    }
}
