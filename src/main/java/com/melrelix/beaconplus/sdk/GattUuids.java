/*
 * Holds the UUIDs of the beacon's configuration GATT service and its characteristics, for looking
 * them up on a connected BluetoothGatt. All of them share one 128-bit base and differ only in the
 * last digits of the first group. Each short alias is assigned from its long constant, so both
 * names refer to the same UUID instance.
 */
package com.melrelix.beaconplus.sdk;

import java.util.UUID;

/**
 * Configuration service of the beacon: one slot is selected through ACTIVE_SLOT, then its
 * radio TX power, advertised TX power, interval and frame data are read or written. Two name
 * sets exist for the same characteristics (the *_CHARACTER_UUID names and the short ones), so
 * each pair holds one UUID.
 */
public class GattUuids {

    public static final UUID CONFIG_SERVICE_UUID = UUID.fromString("a3c87500-8ed3-4bdf-8a39-a01bebede295");
    /**
     * Read once per connection and parsed by MTConnectionFeature.setFeatureData into the slot
     * count and the supported frame types; it has no short alias.
     */
    public static final UUID CAPABILITIES_CHARACTER_UUID = UUID.fromString("a3c87501-8ed3-4bdf-8a39-a01bebede295");
    public static final UUID ACTIVE_SLOT_CHARACTER_UUID = UUID.fromString("a3c87502-8ed3-4bdf-8a39-a01bebede295");
    // Advertising interval in ms, big-endian uint16.
    public static final UUID ADV_INTERVAL_CHARACTER_UUID = UUID.fromString("a3c87503-8ed3-4bdf-8a39-a01bebede295");
    /**
     * The transmitter power actually used on air, as distinct from the calibrated power that
     * ADV_TX_POWER reports in the frame.
     */
    public static final UUID RADIO_TX_POWER_CHARACTER_UUID = UUID.fromString("a3c87504-8ed3-4bdf-8a39-a01bebede295");
    public static final UUID ADV_TX_POWER_CHARACTER_UUID = UUID.fromString("a3c87505-8ed3-4bdf-8a39-a01bebede295");
    // Frame type, TX power, then the frame's data.
    public static final UUID ADV_SLOT_DATA_CHARACTER_UUID = UUID.fromString("a3c8750a-8ed3-4bdf-8a39-a01bebede295");
    // Takes 0x0B for a factory reset; its write acknowledgement ends resetFactorySetting.
    public static final UUID COMMAND_CHARACTER_UUID = UUID.fromString("a3c8750b-8ed3-4bdf-8a39-a01bebede295");

    /**
     * Aliases of the constants above; code may use either name when it looks up a service or
     * characteristic.
     */
    public static final UUID CONFIG_SERVICE = CONFIG_SERVICE_UUID;
    public static final UUID ACTIVE_SLOT = ACTIVE_SLOT_CHARACTER_UUID;
    public static final UUID ADV_INTERVAL = ADV_INTERVAL_CHARACTER_UUID;
    public static final UUID RADIO_TX_POWER = RADIO_TX_POWER_CHARACTER_UUID;
    public static final UUID ADV_TX_POWER = ADV_TX_POWER_CHARACTER_UUID;
    public static final UUID ADV_SLOT_DATA = ADV_SLOT_DATA_CHARACTER_UUID;
    public static final UUID FACTORY_RESET = COMMAND_CHARACTER_UUID;
}
