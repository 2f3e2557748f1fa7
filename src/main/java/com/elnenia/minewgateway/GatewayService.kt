package com.elnenia.minewgateway

/**
 * Top-level private, so it is visible only in this file.
 */
private const val TAG = "GatewayService"
