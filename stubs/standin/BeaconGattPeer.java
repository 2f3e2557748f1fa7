/*
 * Stand-in for a real BLE beacon (a device): its GATT half. Used by the tests and the README's
 * runs, it answers as the peer of every connection the SDK opens to its address under
 * Robolectric, as the device would: it offers the system-info, communication and configuration
 * services, keeps the beacon's state, checks the token and password, decrypts each command,
 * applies it and computes the reply (AES with the SDK's Constants keys, the layouts that
 * MTConnectionHandler and GattCallback parse). It takes firmware updates both ways the SDK sends
 * them: TeLink packets on the OTA characteristic, and the two-step update that restarts it into
 * an updater advertising as "OTA-MBP" (through BeaconAdvertiser). Written from the SDK's own calls,
 * not from any vendor's code. Every callback reaches the app later through the main looper, as a
 * real stack's would.
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.melrelix.beaconplus.sdk.GattUuids;
import com.melrelix.beaconplus.sdk.Utils.AESTools;
import com.melrelix.beaconplus.sdk.Utils.FrameUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.constants.Constants;
import com.melrelix.beaconplus.sdk.enums.FrameType;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static org.robolectric.Shadows.shadowOf;

@SuppressWarnings("deprecation")
public class BeaconGattPeer {

    /**
     * One advertising slot and the trigger that gates it.
     */
    public static class Slot {
        public int radioTx;
        public int advTx;
        // Advertising interval in ms; 0 marks an empty slot.
        public int interval;
        // ADV_SLOT_DATA as read: [frame code, advertised tx power, frame data...].
        public byte[] data;
        // Wire code of the trigger source, -1 (sent as 0xFF) for none.
        public int triggerCode = -1;
        public int triggerCondition;
        public int triggerInterval;
        public int triggerTx;
        public boolean alwaysAdvertise = true;
    }

    // The frame types this beacon can carry, as listed in its CAPABILITIES value.
    private static final FrameType[] SUPPORTED = {FrameType.FrameUID, FrameType.FrameURL, FrameType.FrameTLM,
            FrameType.FrameiBeacon, FrameType.FrameHTSensor, FrameType.FramePIRSensor,
            FrameType.FrameLineBeacon, FrameType.FrameDeviceInfo};

    private static final String MANUFACTURER = "Stand-in Labs", MODEL = "SB-6", HARDWARE = "HW 1.1";
    // The name the updater advertises under, the one the SDK's DFU scan looks for.
    private static final String UPDATER_NAME = "OTA-MBP";

    public final String mac;
    public String firmware;
    // The software revision; Constants.software_telink makes it a TeLink-updated beacon.
    public String software = "SW 3.0";
    public String password;
    public String deviceName;
    public Slot[] slots;
    // Advertising mode of each slot as the connectable commands set it: 0 / 6 connectable (normal /
    // fast), 3 / 10 not connectable.
    public int[] modes;
    public int autoTriggers, sensorTriggers, defaultTriggers;
    // Bit n set: slot n advertises at the fast rate.
    public int broadcastRate;
    public int accOdr, accThreshold, accDuration;
    // Three alarm windows: {switch, start, end}, times in seconds since midnight.
    public int[][] alarms;
    public int vibrationSensitivity, vibrationStatus;
    public int sterilizationTemp, sterilizationCount, sterilizationStartTemp, sterilizationEndTemp;
    public byte[] hwid, vendorKey, lotKey;
    public boolean pirRepeat;
    public int pirTime;
    public int clock, timeZone;
    public boolean poweredOff;
    // The last firmware image an update completed, as the beacon assembled it.
    public byte[] otaImage;

    // Knobs for the failure paths: a challenge naming another address, services left out of
    // discovery, commands (by code) left unanswered, an updater that never advertises, replies
    // that come late, characteristics whose writes fail.
    public boolean wrongMacInChallenge, updaterSilent;
    public final Set<UUID> missingServices = new HashSet<>();
    public final Set<Integer> silentCommands = new HashSet<>();
    public long replyDelay;
    public final Set<UUID> failedWrites = new HashSet<>();

    // Stored sensor records by the command that streams them, each the reply payload.
    private final Map<Integer, List<byte[]>> history = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<UUID, BluetoothGattCharacteristic> chars = new HashMap<>();
    private final ByteArrayOutputStream packets = new ByteArrayOutputStream();
    // The firmware image as it arrives.
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    // updater: restarted into the updater, which offers only the OTA service.
    private boolean connected, notifying, authed, loggedIn, resetArmed, updater;
    private byte[] challenge, sessionKey;
    private int activeSlot;

    public BeaconGattPeer(String mac, String firmware) {
        this.mac = mac;
        this.firmware = firmware;
        factoryDefaults();
    }

    /**
     * Answers every later connectGatt to this address.
     */
    public void attach() {
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).setGattConnectionInterceptor(this::onConnect);
    }

    /**
     * The link drops from the beacon's side (out of range, reboot).
     */
    public void dropLink() {
        if (connected)
            shadowOf(gatt).notifyDisconnection(mac);
    }

    /**
     * Stores one sensor record for the history stream of cmd, in the units the sensor measures:
     * 0x0C temperature and humidity, 0x33 temperature, 0x2A acceleration x, y, z (g), 0x2D field
     * x, y, z, 0x30 pressure, 0x48 sterilisation temperature and count. date is in epoch seconds.
     */
    public void addRecord(int cmd, int date, double... v) {
        byte[] d = Tools.intToBytes(date);
        byte[] r;
        switch (cmd) {
            case 0x2A:
                r = cat(b(0xAC), d, fixed88(v[0]), fixed88(v[1]), fixed88(v[2]));
                break;
            case 0x30:
                double whole = Math.floor(v[0]);
                r = cat(d, Tools.intToBytes2((int) whole), Tools.intToBytes2((int) Math.round((v[0] - whole) * 65536)));
                break;
            case 0x48:
                r = cat(d, le2((int) v[0]), le2((int) v[1]));
                break;
            default:
                r = d;
                for (double x : v)
                    r = cat(r, fixed88(x));
        }
        history.computeIfAbsent(cmd, k -> new ArrayList<>()).add(r);
    }

    private void factoryDefaults() {
        password = null;
        deviceName = "Peer-01";
        slots = new Slot[6];
        for (int i = 0; i < slots.length; i++)
            slots[i] = new Slot();
        slot(0, 1000, -4, FrameUtils.buildNewUidSlotData("0102030405060708090A", "0B0C0D0E0F10"));
        slot(1, 900, -59, FrameUtils.buildNewiBeaconSlotData("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", 1, 2, -59));
        slot(2, 2000, -4, FrameUtils.buildMultiPackageSlotData(FrameUtils.buildNewUrlSlotData("https://example.com/"), (byte) 0x10, (byte) -1));
        slot(3, 3000, 0, FrameUtils.buildNewDynamicSlotData(FrameType.FrameHTSensor));
        slot(4, 4000, 0, FrameUtils.buildNewDynamicSlotData(FrameType.FrameLineBeacon));
        slot(5, 5000, 0, FrameUtils.buildNewDynamicSlotData(FrameType.FramePIRSensor));
        modes = new int[]{0, 3, 3, 3, 3, 3};
        autoTriggers = 0;
        sensorTriggers = 0x40;
        defaultTriggers = 0x03;
        broadcastRate = 0x01;
        accOdr = 1;
        accThreshold = 100;
        accDuration = 10;
        alarms = new int[3][3];
        vibrationSensitivity = 1;
        vibrationStatus = 0;
        sterilizationTemp = 121;
        sterilizationCount = 1;
        sterilizationStartTemp = 121;
        sterilizationEndTemp = 110;
        hwid = Tools.hexStringToByte("0102030405");
        vendorKey = Tools.hexStringToByte("A1B2C3D4");
        lotKey = Tools.hexStringToByte("1122334455667788");
        pirRepeat = true;
        pirTime = 30;
        history.clear();
    }

    private void slot(int i, int interval, int advTx, byte[]... data) {
        slots[i].interval = interval;
        slots[i].advTx = advTx;
        for (byte[] packet : data)
            storeSlotData(slots[i], packet);
    }

    /**
     * A new connection: offer the services, put up a fresh challenge and report the link.
     */
    private void onConnect(BluetoothGatt g) {
        ShadowBluetoothGatt shadow = shadowOf(g);
        gatt = g;
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        for (BluetoothGattService service : services()) {
            if (!missingServices.contains(service.getUuid()))
                shadow.addDiscoverableService(service);
        }
        if (updater) {
            connected = true;
            shadow.notifyConnection(mac);
            return;
        }
        shadow.allowCharacteristicNotification(chars.get(Constants.COMMUI_CHARACTER_UUID));
        authed = loggedIn = notifying = resetArmed = false;
        activeSlot = 0;
        showSlot();
        // Challenge: address, 8 random bytes (the first half of the session key), a reserved byte
        // and the option flags (0x10: a password is required).
        byte[] address = macBytes();
        if (wrongMacInChallenge)
            address[5] ^= 0x01;
        challenge = cat(address, Tools.ranDomBytes(8), b(0, password != null ? 0x10 : 0));
        chars.get(Constants.COMMUI_CHARACTER_UUID).setValue(aes(true, firmwareKey(), challenge));
        connected = true;
        shadow.notifyConnection(mac);
    }

    private List<BluetoothGattService> services() {
        chars.clear();
        // The two-step update: CONTROL takes the start (0x00) and end (0x03) commands; the updater
        // adds DATA for the image and offers nothing else.
        BluetoothGattService ota = new BluetoothGattService(Constants.SIMPLICITY_CONNECT_OTA_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        add(ota, Constants.SIMPLICITY_CONNECT_OTA_CONTROL_UUID, PROPERTY_WRITE);
        if (updater) {
            add(ota, Constants.SIMPLICITY_CONNECT_OTA_DATA_UUID, PROPERTY_WRITE);
            return Collections.singletonList(ota);
        }
        BluetoothGattService info = new BluetoothGattService(Constants.SYSINFO_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        add(info, Constants.MANUFACTURER_CHARACTER_UUID, PROPERTY_READ).setValue(MANUFACTURER);
        add(info, Constants.MODLENUMBER_CHARACTER_UUID, PROPERTY_READ).setValue(MODEL);
        add(info, Constants.SERIALNUMBER_CHARACTER_UUID, PROPERTY_READ).setValue(mac.replace(":", ""));
        add(info, Constants.HARDWARE_CHARACTER_UUID, PROPERTY_READ).setValue(HARDWARE);
        add(info, Constants.FIRMWARE_CHARACTER_UUID, PROPERTY_READ).setValue(firmware);
        add(info, Constants.SOFTWARE_CHARACTER_UUID, PROPERTY_READ).setValue(software);
        BluetoothGattService comm = new BluetoothGattService(Constants.COMMUI_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        add(comm, Constants.COMMUI_CHARACTER_UUID, PROPERTY_READ | PROPERTY_WRITE | PROPERTY_NOTIFY)
                .addDescriptor(new BluetoothGattDescriptor(Constants.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        // The TeLink update's characteristic.
        add(comm, Constants.OTA_CHARACTERISTIC_UUID, PROPERTY_READ | PROPERTY_WRITE | PROPERTY_NOTIFY).setValue(new byte[0]);
        BluetoothGattService config = new BluetoothGattService(GattUuids.CONFIG_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        byte[] capabilities = b(0, slots.length, 0, 0);
        for (FrameType type : SUPPORTED)
            capabilities = cat(capabilities, b(FrameUtils.codeOf(type)));
        add(config, GattUuids.CAPABILITIES_CHARACTER_UUID, PROPERTY_READ).setValue(capabilities);
        for (UUID uuid : new UUID[]{GattUuids.ACTIVE_SLOT, GattUuids.RADIO_TX_POWER, GattUuids.ADV_TX_POWER,
                GattUuids.ADV_INTERVAL, GattUuids.ADV_SLOT_DATA})
            add(config, uuid, PROPERTY_READ | PROPERTY_WRITE);
        add(config, GattUuids.COMMAND_CHARACTER_UUID, PROPERTY_WRITE);
        return Arrays.asList(info, comm, config, ota);
    }

    private BluetoothGattCharacteristic add(BluetoothGattService service, UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, 0);
        service.addCharacteristic(c);
        chars.put(uuid, c);
        return c;
    }

    /**
     * Puts the active slot's values where the next reads find them.
     */
    private void showSlot() {
        Slot s = slots[activeSlot];
        s.data[1] = (byte) s.advTx;
        chars.get(GattUuids.ACTIVE_SLOT).setValue(b(activeSlot));
        chars.get(GattUuids.RADIO_TX_POWER).setValue(b(s.radioTx));
        chars.get(GattUuids.ADV_TX_POWER).setValue(b(s.advTx));
        chars.get(GattUuids.ADV_INTERVAL).setValue(Tools.intToBytes2(s.interval));
        chars.get(GattUuids.ADV_SLOT_DATA).setValue(s.data);
    }

    /**
     * One write, one method per characteristic kind.
     */
    private void written(UUID uuid, byte[] value) {
        if (uuid.equals(Constants.COMMUI_CHARACTER_UUID)) {
            commuiWritten(value);
        } else if (uuid.equals(Constants.OTA_CHARACTERISTIC_UUID)) {
            teLinkWritten(value);
        } else if (uuid.equals(Constants.SIMPLICITY_CONNECT_OTA_CONTROL_UUID)) {
            controlWritten(value[0]);
        } else if (uuid.equals(Constants.SIMPLICITY_CONNECT_OTA_DATA_UUID)) {
            image.writeBytes(value);
        } else if (uuid.equals(GattUuids.COMMAND_CHARACTER_UUID)) {
            commandWritten(value);
        } else if (chars.get(uuid).getService().getUuid().equals(GattUuids.CONFIG_SERVICE_UUID)) {
            configWritten(uuid, value);
        }
    }

    private void configWritten(UUID uuid, byte[] v) {
        Slot s = slots[activeSlot];
        if (uuid.equals(GattUuids.ACTIVE_SLOT)) {
            activeSlot = v[0] & 0xFF;
        } else if (uuid.equals(GattUuids.RADIO_TX_POWER)) {
            s.radioTx = v[0];
        } else if (uuid.equals(GattUuids.ADV_TX_POWER)) {
            s.advTx = v[0];
        } else if (uuid.equals(GattUuids.ADV_INTERVAL)) {
            s.interval = Tools.toInt(v);
        } else if (uuid.equals(GattUuids.ADV_SLOT_DATA)) {
            storeSlotData(s, v);
        }
        showSlot();
    }

    /**
     * A single write is [code, 0, data...]; a series of packets is [code, index << 4 | total,
     * chunk...], joined once the last one arrives (FrameUtils' layout).
     */
    private void storeSlotData(Slot s, byte[] v) {
        int total = v[1] & 0x0F;
        if (total == 0) {
            s.data = cat(b(v[0], s.advTx), Arrays.copyOfRange(v, 2, v.length));
            return;
        }
        int index = (v[1] & 0xF0) >> 4;
        if (index == 0)
            packets.reset();
        packets.write(v, 2, v.length - 2);
        if (index == total - 1)
            s.data = cat(b(v[0], s.advTx), packets.toByteArray());
    }

    /**
     * TeLink update, served only by a beacon whose software says so: data packets [index low,
     * index high, 16 bytes] must come in order; the end packet [FF, FF, last index low, high] is
     * accepted as the image only if it names the last packet that arrived.
     */
    private void teLinkWritten(byte[] v) {
        if (!Constants.software_telink.equals(software))
            return;
        int index = (v[0] & 0xFF) | (v[1] & 0xFF) << 8;
        if (index == 0xFFFF) {
            int last = (v[2] & 0xFF) | (v[3] & 0xFF) << 8;
            if (last == image.size() / 16 - 1)
                otaImage = image.toByteArray();
            return;
        }
        if (index == 0)
            image.reset();
        if (index == image.size() / 16)
            image.write(v, 2, 16);
    }

    /**
     * The two-step update. On a normal link 0x00 restarts the beacon into its updater. In the
     * updater 0x00 starts an image on DATA and 0x03 ends it: the image is kept and the next start
     * is a normal one again.
     */
    private void controlWritten(byte command) {
        if (!updater) {
            if (command == 0)
                main.post(this::restartIntoUpdater);
        } else if (command == 0) {
            image.reset();
        } else if (command == 3) {
            otaImage = image.toByteArray();
            updater = false;
        }
    }

    private void restartIntoUpdater() {
        dropLink();
        updater = true;
        if (!updaterSilent)
            advertiseUpdater();
    }

    /**
     * The updater advertises once a second until it is connected.
     */
    private void advertiseUpdater() {
        if (!updater || connected)
            return;
        new BeaconAdvertiser(RuntimeEnvironment.getApplication(), mac, UPDATER_NAME)
                .advertise(-60, BeaconAdvertiser.advertisement(UPDATER_NAME));
        main.postDelayed(this::advertiseUpdater, 1000);
    }

    /**
     * 0x0B resets the beacon, once the reset password (command 19) has allowed it.
     */
    private void commandWritten(byte[] v) {
        if (v[0] == 0x0B && resetArmed) {
            factoryDefaults();
            activeSlot = 0;
            showSlot();
        }
    }

    /**
     * The first write after the challenge is the token, under the firmware's key: the address,
     * then the 8 bytes that complete the session key. Everything after it is a command under the
     * session key.
     */
    private void commuiWritten(byte[] v) {
        if (authed) {
            command(aes(false, sessionKey, v));
            return;
        }
        byte[] token = aes(false, firmwareKey(), v);
        if (!Arrays.equals(Arrays.copyOf(token, 6), macBytes())) {
            main.post(this::dropLink);
            return;
        }
        sessionKey = cat(Arrays.copyOfRange(challenge, 6, 14), Arrays.copyOfRange(token, 6, 14));
        authed = true;
        // The oldest firmware (key V1) has no password step.
        loggedIn = password == null || firmwareKey() == Constants.sKeyDataBytesV1;
    }

    /**
     * f = [0x01, 1 + payload length, command, payload...]. Until the password is given only
     * command 19 is taken.
     */
    private void command(byte[] f) {
        int cmd = f[2] & 0xFF;
        byte[] p = Arrays.copyOfRange(f, 3, 2 + (f[1] & 0xFF));
        if (silentCommands.contains(cmd) || (!loggedIn && cmd != 19))
            return;
        switch (cmd) {
            case 10:
                clock = Tools.bytesToInt(p);
                reply(cmd, b(0));
                break;
            case 19:
                if (!loggedIn) {
                    loggedIn = new String(p).equals(password);
                    reply(cmd, b(loggedIn ? 0 : 1));
                    break;
                }
                if (Arrays.equals(p, Constants.RESETPASSWORD))
                    resetArmed = true;
                else
                    password = new String(p);
                reply(cmd, b(0));
                break;
            case 20:
                password = null;
                reply(cmd, b(0));
                break;
            case 0x15:
                // Six (slot, mode) pairs.
                for (int i = 0; i + 1 < p.length && i < 12; i += 2) {
                    if ((p[i] & 0xFF) < modes.length)
                        modes[p[i] & 0xFF] = p[i + 1];
                }
                reply(cmd, b(0));
                break;
            case 22: {
                byte[] pairs = new byte[12];
                for (int i = 0; i < 6; i++) {
                    pairs[2 * i] = (byte) i;
                    pairs[2 * i + 1] = (byte) (i < modes.length ? modes[i] : 3);
                }
                reply(cmd, pairs);
                break;
            }
            case 23: {
                // [slot, code, condition (4)] and, from firmware version 5 on, [interval low,
                // interval high, radio tx, 0 = always advertise].
                Slot s = slots[p[0]];
                s.triggerCode = p[1];
                s.triggerCondition = Tools.bytesToInt(Arrays.copyOfRange(p, 2, 6));
                if (p.length >= 10) {
                    s.triggerInterval = (p[6] & 0xFF) | (p[7] & 0xFF) << 8;
                    s.triggerTx = p[8];
                    s.alwaysAdvertise = p[9] == 0;
                }
                reply(cmd, b(0));
                break;
            }
            case 24: {
                Slot s = slots[p[0]];
                reply(cmd, cat(b(p[0], s.triggerCode), Tools.intToBytes(s.triggerCondition),
                        b(s.triggerInterval & 0xFF, s.triggerInterval >> 8, s.triggerTx, s.alwaysAdvertise ? 0 : 1)));
                break;
            }
            case 27:
                reply(cmd, b(0));
                poweredOff = true;
                main.post(this::dropLink);
                break;
            case 28:
                reply(cmd, b(autoTriggers, sensorTriggers, defaultTriggers));
                break;
            case 30:
                // 0x01 (OTA mode): only drops the link.
                if (p[0] == 1)
                    main.post(this::dropLink);
                break;
            case 34:
                reply(cmd, cat(b(pirRepeat ? 1 : 0), Tools.intToBytes2(pirTime)));
                break;
            case 41:
                // Line-beacon keys: 0 writes hwid + vendor key, 2 the lot key; 1 and 3 read them.
                if (p[0] == 0) {
                    hwid = Arrays.copyOfRange(p, 1, 6);
                    vendorKey = Arrays.copyOfRange(p, 6, 10);
                    reply(cmd, b(0, 0));
                } else if (p[0] == 2) {
                    lotKey = Arrays.copyOfRange(p, 1, 9);
                    reply(cmd, b(2, 0));
                } else if (p[0] == 1) {
                    reply(cmd, cat(b(1), hwid, vendorKey));
                } else if (p[0] == 3) {
                    reply(cmd, cat(b(3), lotKey));
                }
                break;
            case 54:
                vibrationSensitivity = p[0];
                reply(cmd, b(0));
                break;
            case 55:
                reply(cmd, b(vibrationSensitivity));
                break;
            case 56:
                vibrationStatus = p[0];
                reply(cmd, b(0));
                break;
            case 57:
                reply(cmd, b(vibrationStatus));
                break;
            case 58:
                timeZone = Tools.bytesToInt(p);
                reply(cmd, b(0));
                break;
            case 59:
            case 61:
            case 63: {
                int[] w = {p[0], Tools.bytesToInt(Arrays.copyOfRange(p, 1, 5)),
                        Tools.bytesToInt(Arrays.copyOfRange(p, 5, 9))};
                // A window that ends before it starts is refused.
                if (w[1] <= w[2])
                    alarms[(cmd - 59) / 2] = w;
                reply(cmd, b(w[1] <= w[2] ? 0 : 1));
                break;
            }
            case 60:
            case 62:
            case 64: {
                int[] w = alarms[(cmd - 60) / 2];
                reply(cmd, cat(b(w[0]), Tools.intToBytes(w[1]), Tools.intToBytes(w[2])));
                break;
            }
            case 65:
                broadcastRate = p[0] & 0xFF;
                reply(cmd, b(0));
                break;
            case 66:
                reply(cmd, b(broadcastRate));
                break;
            case 67:
                accOdr = p[0];
                accThreshold = Tools.bytesToInt2(Arrays.copyOfRange(p, 1, 3));
                accDuration = Tools.bytesToInt(Arrays.copyOfRange(p, 3, 7));
                reply(cmd, b(0));
                break;
            case 68:
                reply(cmd, cat(b(accOdr), Tools.intToBytes2(accThreshold), Tools.intToBytes(accDuration)));
                break;
            case 70:
                sterilizationTemp = Tools.bytesToInt2(Arrays.copyOfRange(p, 0, 2));
                sterilizationCount = Tools.bytesToInt(Arrays.copyOfRange(p, 2, 6));
                reply(cmd, b(0));
                break;
            case 71:
                reply(cmd, cat(le2(sterilizationStartTemp), le2(sterilizationEndTemp)));
                break;
            case 72: {
                // Sterilisation records; status 1 alone when there are none.
                List<byte[]> records = history.getOrDefault(cmd, new ArrayList<>());
                if (records.isEmpty())
                    reply(cmd, b(1));
                for (byte[] record : records)
                    reply(cmd, record);
                break;
            }
            case 75:
                history.remove(72);
                reply(cmd, b(0));
                break;
            case 76:
                deviceName = new String(p, StandardCharsets.US_ASCII);
                reply(cmd, b(0));
                break;
            case 77:
                // 11 name bytes, zero-padded, then a 0.
                reply(cmd, cat(Arrays.copyOf(deviceName.getBytes(StandardCharsets.US_ASCII), 11), b(0)));
                break;
            case 0x0C:
            case 0x33:
            case 0x2A:
            case 0x2D:
            case 0x30:
                // Each stored record, then [status] alone to end the stream.
                for (byte[] record : history.getOrDefault(cmd, new ArrayList<>()))
                    reply(cmd, record);
                reply(cmd, b(0));
                break;
        }
    }

    /**
     * Notifies the reply under the session key, as long as the link is up and notifications on.
     */
    private void reply(int cmd, byte[] payload) {
        byte[] encrypted = aes(true, sessionKey, Tools.getWriteData((byte) cmd, payload));
        main.postDelayed(() -> {
            if (!connected || !notifying)
                return;
            BluetoothGattCharacteristic c = chars.get(Constants.COMMUI_CHARACTER_UUID);
            c.setValue(encrypted);
            // This calls only the two-argument onCharacteristicChanged, outside deliver, so it
            // skips the closed-client check. Android from API 33 also calls the three-argument
            // form and gives a closed client nothing. An app callback that overrides only the
            // newer form therefore hears no reply in this stub.
            app.onCharacteristicChanged(gatt, c);
        }, replyDelay);
    }

    /**
     * Key V1 for firmware without x.y.z or up to 0.9.7, V2 for every other (GattCallback's rule).
     */
    private byte[] firmwareKey() {
        Matcher m = Pattern.compile("([0-9]+)\\.([0-9]+)\\.([0-9]+)").matcher(firmware);
        if (!m.find())
            return Constants.sKeyDataBytesV1;
        boolean base = Integer.parseInt(m.group(1)) == 0 && Integer.parseInt(m.group(2)) <= 9
                && Integer.parseInt(m.group(3)) <= 7;
        return base ? Constants.sKeyDataBytesV1 : Constants.sKeyDataBytesV2;
    }

    private byte[] macBytes() {
        return Tools.hexStringToByte(mac.replace(":", ""));
    }

    private static byte[] aes(boolean encrypt, byte[] key, byte[] data) {
        try {
            return encrypt ? AESTools.encrypt(key, data) : AESTools.decrypt(key, data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // Whole part (signed) then 1/256 steps: 25.5 -> 19 80, -0.5 -> FF 80.
    private static byte[] fixed88(double v) {
        int whole = (int) Math.floor(v);
        return b(whole, (int) Math.round((v - whole) * 256));
    }

    private static byte[] le2(int v) {
        return b(v & 0xFF, v >> 8);
    }

    private static byte[] b(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            out[i] = (byte) values[i];
        return out;
    }

    private static byte[] cat(byte[]... parts) {
        byte[] out = new byte[0];
        for (byte[] part : parts)
            out = Tools.byteMerger(out, part);
        return out;
    }

    /**
     * Between the shadow gatt and the app's callback: the beacon sees each write as it happens,
     * and the app hears of every event later, on the main looper, unless it has closed that gatt
     * by then (a closed client gets no more callbacks).
     */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app = BeaconGattPeer.this.app;

        private void deliver(BluetoothGatt g, Runnable event) {
            main.post(() -> {
                if (!shadowOf(g).isClosed())
                    event.run();
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED)
                connected = false;
            deliver(g, () -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            deliver(g, () -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            deliver(g, () -> app.onCharacteristicRead(g, c, value, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // A write on a dropped link reaches nobody and is never answered.
            if (!connected)
                return;
            byte[] value = c.getValue();
            if (failedWrites.contains(c.getUuid())) {
                deliver(g, () -> app.onCharacteristicWrite(g, c, BluetoothGatt.GATT_FAILURE));
                return;
            }
            // The acknowledgement goes out before any reply the write causes.
            deliver(g, () -> app.onCharacteristicWrite(g, c, status));
            written(c.getUuid(), value);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            deliver(g, () -> app.onMtuChanged(g, mtu, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            // Any descriptor write sets or clears this single flag, whichever characteristic the
            // descriptor belongs to. Any value other than the notify one, including the indication
            // value, turns it off. In GATT, by contrast, each characteristic's CCCD is held
            // separately.
            notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            deliver(g, () -> app.onDescriptorWrite(g, d, status));
        }
    }
}
