/*
 * Shows the gateway settings kept by SettingsStore, lets the user edit and save them, and can ask
 * the system to exempt the app from battery optimizations. On creation the widgets are bound,
 * filled from storage and given click handlers. Saving reads every widget back, cleans up the
 * text, fills blanks with GatewayConfig defaults and writes one DeviceSettings through
 * SettingsStore. The battery button's label and enabled state are recomputed on every resume, so
 * they show the choice made in the system dialog once the user returns.
 */
package com.elnenia.minewgateway

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

/**
 * Keeps no copy of the settings itself; the widgets hold the working values between load and save.
 */
class SettingsActivity : AppCompatActivity() {
    private lateinit var tabletIdInput: EditText
    private lateinit var displayNameInput: EditText
    private lateinit var mqttHostInput: EditText
    private lateinit var mqttPortInput: EditText
    private lateinit var mqttUsernameInput: EditText
    private lateinit var mqttPasswordInput: EditText
    private lateinit var useTlsSwitch: Switch
    private lateinit var trustAllCertsSwitch: Switch
    private lateinit var mobileSwitch: Switch
    private lateinit var macBlocklistInput: EditText
    private lateinit var verboseLoggingSwitch: Switch
    private lateinit var saveSettingsButton: Button
    private lateinit var batteryButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        title = "Definições"

        tabletIdInput = findViewById(R.id.tabletIdInput)
        displayNameInput = findViewById(R.id.displayNameInput)
        mqttHostInput = findViewById(R.id.mqttHostInput)
        mqttPortInput = findViewById(R.id.mqttPortInput)
        mqttUsernameInput = findViewById(R.id.mqttUsernameInput)
        mqttPasswordInput = findViewById(R.id.mqttPasswordInput)
        useTlsSwitch = findViewById(R.id.useTlsSwitch)
        trustAllCertsSwitch = findViewById(R.id.trustAllCertsSwitch)
        mobileSwitch = findViewById(R.id.mobileSwitch)
        macBlocklistInput = findViewById(R.id.macBlocklistInput)
        verboseLoggingSwitch = findViewById(R.id.verboseLoggingSwitch)
        saveSettingsButton = findViewById(R.id.saveSettingsButton)
        batteryButton = findViewById(R.id.batteryButton)

        // Every widget is filled before the save listener can run, so saving without edits writes
        // back the loaded values after clean-up.
        loadSettingsIntoUi()

        saveSettingsButton.setOnClickListener {
            saveSettingsFromUi()
            // No input is rejected, because bad or blank values fall back to defaults, so the
            // toast always follows a save.
            Toast.makeText(this, "Definições guardadas", Toast.LENGTH_SHORT).show()
        }

        batteryButton.setOnClickListener {
            requestBatteryExemption()
        }
    }

    /**
     * Runs after onCreate and again when returning from the battery dialog, so the button is
     * current in both cases.
     */
    override fun onResume() {
        super.onResume()
        updateBatteryButton()
    }

    /**
     * A null username or password becomes an empty field. The blocklist set is joined with ", ",
     * which the save parser splits back on commas.
     */
    private fun loadSettingsIntoUi() {
        val settings = SettingsStore.load(this)
        tabletIdInput.setText(settings.tabletId)
        displayNameInput.setText(settings.displayName)
        mqttHostInput.setText(settings.mqttHost)
        mqttPortInput.setText(settings.mqttPort.toString())
        mqttUsernameInput.setText(settings.mqttUsername.orEmpty())
        mqttPasswordInput.setText(settings.mqttPassword.orEmpty())
        useTlsSwitch.isChecked = settings.useTls
        trustAllCertsSwitch.isChecked = settings.trustAllCertificates
        mobileSwitch.isChecked = settings.isMobile
        macBlocklistInput.setText(settings.macBlocklist.joinToString(", "))
        verboseLoggingSwitch.isChecked = settings.verboseLogging
    }

    /**
     * For example, "AA:BB:CC:DD:EE:FF, aabbccddeeff, ," yields the single entry aabbccddeeff,
     * because the set drops duplicates and empty pieces are filtered out.
     */
    private fun saveSettingsFromUi() {
        // Comma-separated MACs, normalized to lowercase without colons
        val blocklist = macBlocklistInput.text.toString()
            .split(",")
            .map { it.trim().lowercase().replace(":", "") }
            .filter { it.isNotEmpty() }
            .toSet()

        // A blank host or tablet id uses the GatewayConfig default. A port that is not an integer,
        // such as "18a3" or empty, uses the default port. A blank username or password is stored
        // as null, and the password is not trimmed. The tablet id is lowercased, so " Sala1 "
        // becomes "sala1". The display name may be stored empty.
        val settings = DeviceSettings(
            mqttHost = mqttHostInput.text.toString().trim().ifBlank { GatewayConfig.DEFAULT_MQTT_HOST },
            mqttPort = mqttPortInput.text.toString().toIntOrNull() ?: GatewayConfig.DEFAULT_MQTT_PORT,
            mqttUsername = mqttUsernameInput.text.toString().trim().ifBlank { null },
            mqttPassword = mqttPasswordInput.text.toString().ifBlank { null },
            useTls = useTlsSwitch.isChecked,
            trustAllCertificates = trustAllCertsSwitch.isChecked,
            tabletId = tabletIdInput.text.toString().trim().lowercase().ifBlank { GatewayConfig.DEFAULT_TABLET_ID },
            displayName = displayNameInput.text.toString().trim(),
            isMobile = mobileSwitch.isChecked,
            macBlocklist = blocklist,
            verboseLogging = verboseLoggingSwitch.isChecked
        )
        SettingsStore.save(this, settings)
        // Puts the cleaned-up id back into the field so the user sees what was stored. Other
        // fields keep the text as typed.
        tabletIdInput.setText(settings.tabletId)
    }

    /**
     * Does nothing if the app is already exempt; otherwise it opens the system prompt for this
     * package. The result is not read here; onResume picks it up through updateBatteryButton.
     */
    private fun requestBatteryExemption() {
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        if (powerManager.isIgnoringBatteryOptimizations(packageName)) {
            return
        }

        val intent = Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:$packageName")
        )
        startActivity(intent)
    }

    private fun updateBatteryButton() {
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        val isExempt = powerManager.isIgnoringBatteryOptimizations(packageName)
        // The button is disabled once the app is exempt, so its click handler normally runs only
        // while the exemption is missing.
        batteryButton.text = if (isExempt) "Bateria: OK" else "Pedir exceção de bateria"
        batteryButton.isEnabled = !isExempt
    }
}
