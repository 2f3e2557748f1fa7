/*
 * Turns the raw advertisements of one device into a list of parsed frames that persists from one
 * advertisement to the next. update walks the AD structures, keeps the name, and hands service
 * data and manufacturer data to parseServiceData and parseManufacturerData, which choose the
 * FrameType and pass a hex string to updateFrame. updateFrame parses into a fresh frame and then
 * either merges the record into an equal frame it already holds or appends the new one. The name,
 * the RSSI and the frame list are rewritten in place on every call, with no locking.
 */
package com.melrelix.beaconplus.sdk;

import com.melrelix.beaconplus.sdk.Utils.FrameUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.frames.APFrame;
import com.melrelix.beaconplus.sdk.frames.AccFrame;
import com.melrelix.beaconplus.sdk.frames.AltBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.AutoclaveCyclesFrame;
import com.melrelix.beaconplus.sdk.frames.DeviceInfoFrame;
import com.melrelix.beaconplus.sdk.frames.ForceFrame;
import com.melrelix.beaconplus.sdk.frames.GInfoFrame;
import com.melrelix.beaconplus.sdk.frames.HTFrame;
import com.melrelix.beaconplus.sdk.frames.IBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.InfoFrame;
import com.melrelix.beaconplus.sdk.frames.LeakageFrame;
import com.melrelix.beaconplus.sdk.frames.LightFrame;
import com.melrelix.beaconplus.sdk.frames.LineBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.MAGFrame;
import com.melrelix.beaconplus.sdk.frames.MinewFrame;
import com.melrelix.beaconplus.sdk.frames.PIRFrame;
import com.melrelix.beaconplus.sdk.frames.PhotosensitiveFrame;
import com.melrelix.beaconplus.sdk.frames.SixAxisFrame;
import com.melrelix.beaconplus.sdk.frames.TamperProofFrame;
import com.melrelix.beaconplus.sdk.frames.TemperatureFrame;
import com.melrelix.beaconplus.sdk.frames.TlmFrame;
import com.melrelix.beaconplus.sdk.frames.TvocFrame;
import com.melrelix.beaconplus.sdk.frames.UidFrame;
import com.melrelix.beaconplus.sdk.frames.UrlFrame;
import com.melrelix.beaconplus.sdk.frames.VibrationFrame;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * What the scan knows about one device: its MAC, last RSSI, advertised name and the frames its
 * advertisements carry. Each new advertisement of the device goes through update(), which
 * refreshes the matching frame (MinewFrame.isaSameFrame) or adds a new one.
 *
 * <p>The scan record is a run of AD structures, each [length][AD type][length - 1 data bytes]; a
 * zero length ends it (what follows is padding). Three AD types are read:
 * <ul>
 * <li>0x09 complete / 0x08 shortened local name: the name, UTF-8.</li>
 * <li>0x16 service data with a 16-bit UUID: data = UUID as on air (little-endian, so 0xFEAA is
 * "AA FE" and 0xFFE1 is "E1 FF"), then the frame. Byte 2 of the data is the frame code of the
 * FrameUtils table. The hex of the whole data (UUID included) goes to the frame's
 * updateValueWithData.
 * <ul>
 * <li>0xFEAA (Eddystone): 0x00 UID, 0x10 URL, 0x20 TLM; other codes are ignored.</li>
 * <li>0xFFE1 (vendor): the sensor and info codes 0xA1-0xB4; the Eddystone, iBeacon, AltBeacon
 * and unknown codes are ignored here.</li>
 * </ul></li>
 * <li>0xFF manufacturer data: data = company id as on air (little-endian), then the payload.
 * Company 0x004C ("4C 00") followed by "02 15" is an iBeacon; company 0x4D41 ("41 4D") followed by
 * "BE AC" is an AltBeacon. The hex of the whole data goes to the frame.</li>
 * </ul>
 *
 * <p>Frame layouts, as byte offsets into the AD data (so 0-1 is always the UUID or company id):
 * <pre>
 * 0xFEAA 0x00 UID          3 tx power at 0 m (signed), 4-13 namespace, 14-19 instance [, 20-21 RFU]
 * 0xFEAA 0x10 URL          3 tx power (signed), 4 URL scheme code, 5.. encoded URL
 * 0xFEAA 0x20 TLM          3 version 0x00, 4-5 battery mV, 6-7 temperature 8.8 signed,
 *                          8-11 advertising count, 12-15 uptime in 0.1 s
 * 0xFFE1 0xA1 HT           3 battery %, 4-5 temperature 8.8 signed, 6-7 humidity 8.8
 * 0xFFE1 0xA2 Acc          3 battery %, 4-5 X, 6-7 Y, 8-9 Z, each 8.8 signed (g)
 * 0xFFE1 0xA3 Light        3 battery %, 4-5 illuminance in lux
 * 0xFFE1 0xA4 Force        3 battery %, 4-5 force in grams
 * 0xFFE1 0xA5 PIR          3 battery %, 4 status (0 none, 1 motion)
 * 0xFFE1 0xA6 Photoresist. 3 battery %, 4 status (0 dark, 1 light)
 * 0xFFE1 0xA7 TVOC         3 battery %, 4-5 TVOC in ppb
 * 0xFFE1 0xA8 Temperature  3 battery %, 4-5 temperature 8.8 signed
 * 0xFFE1 0xA9 SixAxis      3 version (0x15 or 0x23), 4-9 accel X, Y, Z 8.8 signed, 10-15 gyro X,
 *                          Y, Z (0x15: 8.8 signed; 0x23: signed 16-bit / 100); no battery
 * 0xFFE1 0xAA MAG          3 battery %, 4-5 X, 6-7 Y, 8-9 Z, signed 16-bit raw
 * 0xFFE1 0xAB AP           3 battery %, 4-7 pressure in Pa
 * 0xFFE1 0xAC Vibration    3 battery %, 4 status (0 still, else vibrating)
 * 0xFFE1 0xAD LineBeacon   3 battery %, 4-8 HWID
 * 0xFFE1 0xAE TamperProof  3 battery %, 4 status (0 intact, 1 tampered)
 * 0xFFE1 0xB0 Leakage      3 battery %, 4 status (0 dry, 1 leak)
 * 0xFFE1 0xB1 GInfo        3 battery %, 4-19 UUID
 * 0xFFE1 0xB2 Autoclave    3 battery %, 4-7 cycle count
 * 0xFFE1 0xB3 DeviceInfo   3 battery %, 4.. device name, ASCII
 * 0xFFE1 0xB4 Info         3-4 battery mV, 5-6 major, 7-8 minor, 9-14 six more bytes (not read);
 *                          no battery %
 * 0x004C iBeacon           2-3 "02 15", 4-19 UUID, 20-21 major, 22-23 minor, 24 measured power
 *                          (signed); no battery
 * 0x4D41 AltBeacon         2-3 "BE AC", 4-19 UUID, 20-21 major, 22-23 minor, 24 reference RSSI
 *                          (signed), 25 battery %
 * </pre>
 * Multi-byte values are big-endian and unsigned unless marked signed. "8.8" is a whole byte
 * followed by a fraction byte in 1/256 steps, e.g. "17 80" = 23.5 and "FF 80" = -0.5. A record
 * shorter than its layout leaves the frame's values as they were.
 *
 * <p>InfoFrame reads its battery voltage at bytes 2-3 of what it is given, so it is handed the
 * UUID followed by the data after the frame code (the code byte is left out); its name is the
 * device's advertised name.
 */
public class MTFrameHandler {

    /**
     * Fixed for the handler's lifetime; MTCentralManager uses the same address as its map key.
     */
    private final String mac;
    private int rssi;
    /**
     * Null until an advertisement carries a local name; later records without one keep it.
     */
    private String name;
    /**
     * Ordered by first sighting; frames are only ever added or updated, never removed.
     */
    private final ArrayList<MinewFrame> advFrames = new ArrayList<>();

    /**
     * @param mac        the device address in colon form, as BluetoothDevice.getAddress gives it
     * @param rssi       the RSSI of this advertisement
     * @param scanRecord the raw advertisement (ScanRecord.getBytes)
     */
    public MTFrameHandler(String mac, int rssi, byte[] scanRecord) {
        this.mac = mac;
        // The first advertisement is parsed immediately, so the name, RSSI and frames are already
        // set when the constructor returns.
        update(rssi, scanRecord);
    }

    /**
     * Takes one more advertisement of this device.
     */
    public void update(int rssi, byte[] scanRecord) {
        // Stored before the null check, so a null record still refreshes the RSSI.
        this.rssi = rssi;
        if (scanRecord == null) {
            return;
        }
        int i = 0;
        // The structure starting at i ends at i + length; one that runs past the record is cut
        // off and ends the parse.
        while (i < scanRecord.length) {
            int length = scanRecord[i] & 0xff;
            if (length == 0 || i + length >= scanRecord.length) {
                break;
            }
            // In range because the check above ensures that length is at least 1 and that i +
            // length is below the record length.
            int type = scanRecord[i + 1] & 0xff;
            // Example: a structure with length 5 at i = 3 gives data bytes 5 to 8 (four bytes),
            // and the next structure starts at 9. In a 31-byte record, a structure at i = 27 with
            // length 4 would end at index 31, past the last index 30, so the loop stops.
            byte[] data = Arrays.copyOfRange(scanRecord, i + 2, i + 1 + length);
            switch (type) {
                case 0x08:
                case 0x09:
                    // Both name types land here; if one record carries both, the later one wins.
                    name = new String(data, StandardCharsets.UTF_8);
                    break;
                case 0x16:
                    parseServiceData(data);
                    break;
                case 0xFF:
                    parseManufacturerData(data);
                    break;
            }
            // Skips the length byte and then the length bytes it counts, which cover the type and
            // the data.
            i += 1 + length;
        }
        // The name may come after the Info frame in the record, so it is set once all is read.
        if (name != null) {
            // Every InfoFrame held, including those added by earlier records, gets the current
            // name; with no name yet, they are left as they are.
            for (MinewFrame frame : advFrames) {
                if (frame instanceof InfoFrame) {
                    ((InfoFrame) frame).setName(name);
                }
            }
        }
    }

    private void parseServiceData(byte[] data) {
        // Fewer than three bytes cannot hold the UUID and the frame code.
        if (data.length < 3) {
            return;
        }
        // The two bytes arrive low byte first, so for example "E1 FF" gives 0xE1 | 0xFF << 8 =
        // 0xFFE1.
        int uuid = (data[0] & 0xff) | ((data[1] & 0xff) << 8);
        FrameType type = FrameUtils.frameTypeOf(data[2] & 0xff);
        // Eddystone frames are told apart by their code, not by their UUID, so the same code is
        // accepted under 0xFEAA and turned away under 0xFFE1.
        boolean eddystone = type == FrameType.FrameUID || type == FrameType.FrameURL || type == FrameType.FrameTLM;
        String hex = Tools.bytesToHexString(data);
        // Service data under any other UUID is dropped.
        if (uuid == 0xFEAA && eddystone) {
            updateFrame(type, hex);
        } else if (uuid == 0xFFE1 && !eddystone
                && type != FrameType.FrameiBeacon && type != FrameType.FrameAltBeacon) {
            if (type == FrameType.FrameInfo) {
                // Drops the code byte (hex chars 4-6), see the class comment.
                hex = hex.substring(0, 4) + hex.substring(6);
            }
            updateFrame(type, hex);
        }
    }

    private void parseManufacturerData(byte[] data) {
        // Four bytes are the least that can hold the company id and the two-byte prefix that is
        // checked below.
        if (data.length < 4) {
            return;
        }
        int company = (data[0] & 0xff) | ((data[1] & 0xff) << 8);
        String hex = Tools.bytesToHexString(data);
        // 0x02 and 0x15 fit in a signed byte, so the raw bytes compare directly. 0xBE and 0xAC do
        // not, which is why the AltBeacon test masks with 0xff: unmasked, 0xBE reads as -66 and
        // never matches.
        if (company == 0x004C && data[2] == 0x02 && data[3] == 0x15) {
            updateFrame(FrameType.FrameiBeacon, hex);
        } else if (company == 0x4D41 && (data[2] & 0xff) == 0xBE && (data[3] & 0xff) == 0xAC) {
            updateFrame(FrameType.FrameAltBeacon, hex);
        }
    }

    /**
     * Parses the record into a new frame; if a frame already held is the same one, that frame is
     * updated instead, so a device keeps one entry per frame.
     */
    private void updateFrame(FrameType type, String hex) {
        // The type is checked before any parsing, so unsupported codes cost nothing. The fresh
        // frame is then parsed, so isaSameFrame compares it with this record's values already in
        // place.
        MinewFrame frame = newFrame(type);
        if (frame == null) {
            return;
        }
        frame.updateValueWithData(hex);
        for (MinewFrame existing : advFrames) {
            if (existing.isaSameFrame(frame)) {
                // The first match is parsed again from the same hex, and the probe frame is
                // dropped.
                existing.updateValueWithData(hex);
                return;
            }
        }
        // No match: the probe itself becomes a new entry. A frame the device stops sending keeps
        // its last values.
        advFrames.add(frame);
    }

    /**
     * An empty frame of the given type, or null for a type that is never advertised (None,
     * Unknown).
     */
    private static MinewFrame newFrame(FrameType type) {
        switch (type) {
            case FrameUID:
                return new UidFrame();
            case FrameURL:
                return new UrlFrame();
            case FrameTLM:
                return new TlmFrame();
            case FrameiBeacon:
                return new IBeaconFrame();
            case FrameHTSensor:
                return new HTFrame();
            case FrameAccSensor:
                return new AccFrame();
            case FrameLightSensor:
                return new LightFrame();
            case FrameForceSensor:
                return new ForceFrame();
            case FramePIRSensor:
                return new PIRFrame();
            case FramePhotoresistance:
                return new PhotosensitiveFrame();
            case FrameTVOCSensor:
                return new TvocFrame();
            case FrameTempSensor:
                return new TemperatureFrame();
            case FrameSixAxis:
                return new SixAxisFrame();
            case FrameMAG:
                return new MAGFrame();
            case FrameAP:
                return new APFrame();
            case FrameVibration:
                return new VibrationFrame();
            case FrameLineBeacon:
                return new LineBeaconFrame();
            case FrameTamperProof:
                return new TamperProofFrame();
            case FrameAltBeacon:
                return new AltBeaconFrame();
            case FrameLeakage:
                return new LeakageFrame();
            case FrameGInfo:
                return new GInfoFrame();
            case FrameAutoclaveCycles:
                return new AutoclaveCyclesFrame();
            case FrameDeviceInfo:
                return new DeviceInfoFrame();
            case FrameInfo:
                return new InfoFrame();
            default:
                return null;
        }
    }

    public ArrayList<MinewFrame> getAdvFrames() {
        // The live list, which the next update changes in place.
        return advFrames;
    }

    /**
     * The battery percent of the first frame that carries one, or -1 if none does.
     */
    public int getBattery() {
        for (MinewFrame frame : advFrames) {
            // Frames are checked in first-seen order; for example, if the first frame reports -1
            // and a later HT frame reports 80, the result is 80.
            if (frame.getBattery() >= 0) {
                return frame.getBattery();
            }
        }
        return -1;
    }

    public String getMac() {
        return mac;
    }

    public String getName() {
        // Null until an advertisement has carried a local name.
        return name;
    }

    public int getRssi() {
        return rssi;
    }
}
