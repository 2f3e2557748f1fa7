/*
 * Callbacks through which the service pushes status text and device listings.
 */
package com.elnenia.minewgateway

interface GatewayListener {
  fun onStatusChanged(status: String)
  fun onDevicesUpdated(display: String)
}
