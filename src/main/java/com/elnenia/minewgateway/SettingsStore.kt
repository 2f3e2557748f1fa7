/*
 * Persists the gateway's DeviceSettings in one private SharedPreferences file and converts them to
 * and from JSON. load fills each missing key from defaults(), and save writes every field through
 * one editor. Both apply methods merge the incoming JSON through fromJson, onto either the stored
 * settings or the defaults, and then save the result. toBackupJson writes the keys fromJson reads,
 * so a backup restores the same settings, except that a blank credential comes back as null.
 */
package com.elnenia.minewgateway

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps DeviceSettings in the app's SharedPreferences, and turns them into and out of the JSON
 * that the config, backup and restore topics carry. The JSON keys are the DeviceSettings names.
 */
object SettingsStore {
  /**
   * Keys as stored on the device; renaming one makes load miss the value saved under the old key
   * and return the default instead. The tablet id key is GatewayConfig.PREF_TABLET_ID.
   */
  private const val PREF_MQTT_HOST = "mqtt_host"
  private const val PREF_MQTT_PORT = "mqtt_port"
  private const val PREF_MQTT_USERNAME = "mqtt_username"
  private const val PREF_MQTT_PASSWORD = "mqtt_password"
  private const val PREF_USE_TLS = "use_tls"
  private const val PREF_TRUST_ALL = "trust_all_certificates"
  private const val PREF_DISPLAY_NAME = "display_name"
  private const val PREF_IS_MOBILE = "is_mobile"
  private const val PREF_MAC_BLOCKLIST = "mac_blocklist"
  private const val PREF_VERBOSE_LOGGING = "verbose_logging"
  private const val PREF_AUTO_RESUME = "auto_resume_scanning"

  private fun prefs(context: Context) =
    context.getSharedPreferences(GatewayConfig.PREFS_NAME, Context.MODE_PRIVATE)

  /**
   * Used as the fallback for each missing preference in load and as the base that a restore starts
   * from; a null credential means none is set.
   */
  private fun defaults() = DeviceSettings(
    mqttHost = GatewayConfig.DEFAULT_MQTT_HOST,
    mqttPort = GatewayConfig.DEFAULT_MQTT_PORT,
    mqttUsername = null,
    mqttPassword = null,
    useTls = false,
    trustAllCertificates = false,
    tabletId = GatewayConfig.DEFAULT_TABLET_ID,
    displayName = "",
    isMobile = false,
    macBlocklist = emptySet(),
    verboseLogging = false
  )

  /** Nothing stored yet gives the defaults. */
  fun load(context: Context): DeviceSettings {
    val p = prefs(context)
    val d = defaults()
    // getString is typed nullable, which is why the ?: fallbacks are there; the credentials keep
    // null to mean none. toSet copies the set from getStringSet, so the returned settings do not
    // share it with the preferences.
    return DeviceSettings(
      mqttHost = p.getString(PREF_MQTT_HOST, d.mqttHost) ?: d.mqttHost,
      mqttPort = p.getInt(PREF_MQTT_PORT, d.mqttPort),
      mqttUsername = p.getString(PREF_MQTT_USERNAME, null),
      mqttPassword = p.getString(PREF_MQTT_PASSWORD, null),
      useTls = p.getBoolean(PREF_USE_TLS, d.useTls),
      trustAllCertificates = p.getBoolean(PREF_TRUST_ALL, d.trustAllCertificates),
      tabletId = p.getString(GatewayConfig.PREF_TABLET_ID, d.tabletId) ?: d.tabletId,
      displayName = p.getString(PREF_DISPLAY_NAME, d.displayName) ?: d.displayName,
      isMobile = p.getBoolean(PREF_IS_MOBILE, d.isMobile),
      macBlocklist = p.getStringSet(PREF_MAC_BLOCKLIST, null)?.toSet() ?: d.macBlocklist,
      verboseLogging = p.getBoolean(PREF_VERBOSE_LOGGING, d.verboseLogging)
    )
  }

  fun save(context: Context, settings: DeviceSettings) {
    // apply() updates the in-memory preferences at once and writes to disk in the background, so a
    // load straight after this sees the new values. A null credential passed to putString leaves
    // no value, which load reads back as null.
    prefs(context).edit()
      .putString(PREF_MQTT_HOST, settings.mqttHost)
      .putInt(PREF_MQTT_PORT, settings.mqttPort)
      .putString(PREF_MQTT_USERNAME, settings.mqttUsername)
      .putString(PREF_MQTT_PASSWORD, settings.mqttPassword)
      .putBoolean(PREF_USE_TLS, settings.useTls)
      .putBoolean(PREF_TRUST_ALL, settings.trustAllCertificates)
      .putString(GatewayConfig.PREF_TABLET_ID, settings.tabletId)
      .putString(PREF_DISPLAY_NAME, settings.displayName)
      .putBoolean(PREF_IS_MOBILE, settings.isMobile)
      .putStringSet(PREF_MAC_BLOCKLIST, settings.macBlocklist)
      .putBoolean(PREF_VERBOSE_LOGGING, settings.verboseLogging)
      .apply()
  }

  /** Read by WatchdogWorker: scanning comes back only if it was on when the app went away. */
  fun setAutoResumeScanning(context: Context, value: Boolean) {
    prefs(context).edit().putBoolean(PREF_AUTO_RESUME, value).apply()
  }

  /**
   * False when never written, so WatchdogWorker starts nothing until setAutoResumeScanning(true)
   * has been called.
   */
  fun isAutoResumeScanning(context: Context): Boolean =
    prefs(context).getBoolean(PREF_AUTO_RESUME, false)

  /** Changes only the settings present in the JSON, stores the result and returns it. */
  fun applyRemoteConfig(context: Context, json: JSONObject): DeviceSettings =
    fromJson(load(context), json).also { save(context, it) }

  /** A restore replaces every setting: what the backup lacks falls back to the default. */
  fun applyRestoreConfig(context: Context, json: JSONObject): DeviceSettings =
    fromJson(defaults(), json).also { save(context, it) }

  fun toBackupJson(settings: DeviceSettings): JSONObject =
    JSONObject().apply {
      put("mqttHost", settings.mqttHost)
      put("mqttPort", settings.mqttPort)
      // put with a Kotlin null would drop the key, and fromJson would then keep the current
      // credential. JSONObject.NULL keeps the key, so applying this JSON as remote config clears
      // the credential.
      put("mqttUsername", settings.mqttUsername ?: JSONObject.NULL)
      put("mqttPassword", settings.mqttPassword ?: JSONObject.NULL)
      put("useTls", settings.useTls)
      put("trustAllCertificates", settings.trustAllCertificates)
      put("tabletId", settings.tabletId)
      put("displayName", settings.displayName)
      put("isMobile", settings.isMobile)
      // The array follows the set's iteration order; fromJson turns it back into a set, so the
      // order has no meaning.
      put("macBlocklist", JSONArray(settings.macBlocklist.toList()))
      put("verboseLogging", settings.verboseLogging)
    }

  /**
   * Every field falls back to base when its key is missing, and optInt and optBoolean also fall
   * back when the value cannot be read as their type. Example: {"mqttPort": 8883} over the stored
   * settings changes only the port.
   */
  private fun fromJson(base: DeviceSettings, json: JSONObject): DeviceSettings {
    // A JSON null or blank credential clears it, as a blank field does on the settings screen.
    fun credential(key: String, current: String?) =
      if (!json.has(key)) current else json.optString(key).takeUnless { json.isNull(key) || it.isBlank() }
    // Null when the key is missing or is not an array, which keeps base's set. A present array
    // replaces the whole set, so [] empties it and repeated entries collapse to one.
    val blocklist = json.optJSONArray("macBlocklist")
    return base.copy(
      mqttHost = json.optString("mqttHost", base.mqttHost),
      mqttPort = json.optInt("mqttPort", base.mqttPort),
      mqttUsername = credential("mqttUsername", base.mqttUsername),
      mqttPassword = credential("mqttPassword", base.mqttPassword),
      useTls = json.optBoolean("useTls", base.useTls),
      trustAllCertificates = json.optBoolean("trustAllCertificates", base.trustAllCertificates),
      tabletId = json.optString("tabletId", base.tabletId),
      displayName = json.optString("displayName", base.displayName),
      isMobile = json.optBoolean("isMobile", base.isMobile),
      macBlocklist = if (blocklist == null) base.macBlocklist
        else (0 until blocklist.length()).map { blocklist.getString(it) }.toSet(),
      verboseLogging = json.optBoolean("verboseLogging", base.verboseLogging)
    )
  }
}
