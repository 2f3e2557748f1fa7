/*
 * Immutable snapshot of broker, TLS, identity, MAC blocklist and logging settings; replaced via
 * copy rather than changed.
 */
package com.elnenia.minewgateway

data class DeviceSettings(
  val mqttHost: String,
  val mqttPort: Int,
  val mqttUsername: String?,
  val mqttPassword: String?,
  val useTls: Boolean,
  val trustAllCertificates: Boolean,
  val tabletId: String,
  val displayName: String,
  val isMobile: Boolean,
  val macBlocklist: Set<String>,
  val verboseLogging: Boolean
)
