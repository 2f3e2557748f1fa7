/*
 * Shared constants for the gateway: fallback defaults, preference and intent keys, notification
 * ids, service actions, and builders for the per-gateway MQTT topic names.
 */
package com.elnenia.minewgateway

object GatewayConfig {
  const val DEFAULT_TABLET_ID = "zona-teste-01"
  const val DEFAULT_MQTT_HOST = "192.168.1.90"
  const val DEFAULT_MQTT_PORT = 1883
  const val PUBLISH_INTERVAL_MS = 2000L
  /**
   * Upper bound on payloads held while MQTT is offline; once reached, the oldest entry is dropped
   * first.
   */
  const val PUBLISH_QUEUE_MAX = 50

  const val PREFS_NAME = "minew_gateway_prefs"
  const val PREF_TABLET_ID = "tablet_id"
  const val EXTRA_TABLET_ID = "tablet_id"

  const val NOTIFICATION_ID = 1
  const val NOTIFICATION_CHANNEL_ID = "gateway_service_channel"

  const val ACTION_START = "com.elnenia.minewgateway.action.START"
  const val ACTION_STOP = "com.elnenia.minewgateway.action.STOP"

  /**
   * Example: tabletId zona-teste-01 gives minew/android/zona-teste-01/status; each topic embeds
   * the id the same way.
   */
  fun statusTopic(tabletId: String) = "minew/android/$tabletId/status"
  fun dataTopic(tabletId: String) = "minew/android/$tabletId"
  fun configTopic(tabletId: String) = "config/$tabletId"
  fun commandTopic(tabletId: String) = "command/$tabletId"
  fun backupTopic(tabletId: String) = "backup/$tabletId"
}
