/*
 * Main screen that starts and stops the gateway service and shows its status and device list. It
 * starts the service plainly on create, binds in onStart and unbinds in onStop, and registers
 * itself as the service's listener while bound. Starting first requires the runtime permissions;
 * start and stop go to the service as intent actions, and the button label is refreshed from the
 * service's scanning state on each bind.
 */
package com.elnenia.minewgateway

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class MainActivity : AppCompatActivity(), GatewayListener {

  private lateinit var statusText: TextView
  private lateinit var deviceListText: TextView
  private lateinit var toggleButton: Button
  private lateinit var settingsButton: Button
  private lateinit var footerText: TextView

  /**
   * Registered as a property initializer so it exists before the activity is started. A cancelled
   * dialog gives an empty map, which counts as denied.
   */
  private val requestPermissionsLauncher =
    registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
      val allGranted = results.isNotEmpty() && results.values.all { it }
      if (allGranted) {
        startGateway()
      } else {
        // On denial the service is left untouched; only the status text changes.
        statusText.text = "permissoes negadas"
      }
    }

  /**
   * Null whenever the activity is not bound.
   */
  private var gatewayService: GatewayService? = null
  private var bound = false

  private val serviceConnection =
    object : ServiceConnection {
      override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        // The cast works only because the service runs in this process and returns its
        // LocalBinder.
        val binder = service as GatewayService.LocalBinder
        gatewayService = binder.getService()
        // setListener immediately pushes the current status back to this activity.
        gatewayService?.setListener(this@MainActivity)
        bound = true
        toggleButton.text = if (gatewayService?.isScanning() == true) "Parar scan" else "Iniciar scan"
      }

      // Called when the service's process dies, not on unbindService.
      override fun onServiceDisconnected(name: ComponentName?) {
        gatewayService = null
        bound = false
      }
    }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_main)

    statusText = findViewById(R.id.statusText)
    deviceListText = findViewById(R.id.deviceListText)
    toggleButton = findViewById(R.id.toggleButton)
    settingsButton = findViewById(R.id.settingsButton)
    footerText = findViewById(R.id.footerText)
    footerText.text = getString(R.string.developed_by) + " · v0.2 (2)"

    // With no bound service, the click takes the permission-and-start path.
    toggleButton.setOnClickListener {
      if (gatewayService?.isScanning() == true) {
        stopGateway()
      } else {
        ensurePermissionsAndStart()
      }
    }

    settingsButton.setOnClickListener {
      startActivity(Intent(this, SettingsActivity::class.java))
    }

    WatchdogWorker.schedule(applicationContext)
    // A plain start with no action creates the service without scanning; a started service keeps
    // running after this activity unbinds.
    startService(Intent(this, GatewayService::class.java))
  }

  override fun onStart() {
    super.onStart()
    // BIND_AUTO_CREATE creates the service if needed; the listener is attached in
    // onServiceConnected.
    bindService(Intent(this, GatewayService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
  }

  override fun onStop() {
    if (bound) {
      // The listener is cleared first so the service stops calling into a stopped activity.
      gatewayService?.setListener(null)
      unbindService(serviceConnection)
      bound = false
    }
    super.onStop()
  }

  private fun ensurePermissionsAndStart() {
    val requiredPermissions = getRequiredPermissions()
    val missing =
      requiredPermissions.filter { permission ->
        ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED
      }
    if (missing.isEmpty()) {
      startGateway()
    } else {
      // Only the missing permissions are requested; the launcher callback then starts the gateway
      // or reports denial.
      requestPermissionsLauncher.launch(missing.toTypedArray())
    }
  }

  private fun getRequiredPermissions() =
    buildList {
      add(Manifest.permission.BLUETOOTH_SCAN)
      add(Manifest.permission.BLUETOOTH_CONNECT)
      add(Manifest.permission.ACCESS_FINE_LOCATION)
      // POST_NOTIFICATIONS exists only from API 33.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        add(Manifest.permission.POST_NOTIFICATIONS)
      }
    }.toTypedArray()

  private fun startGateway() {
    // The tablet id is read fresh from storage and passed as an intent extra.
    val tabletId = SettingsStore.load(this).tabletId
    val intent = Intent(this, GatewayService::class.java)
      .setAction(GatewayConfig.ACTION_START)
      .putExtra(GatewayConfig.EXTRA_TABLET_ID, tabletId)
    // A foreground start obliges the service to call startForeground promptly, which it does for
    // ACTION_START.
    ContextCompat.startForegroundService(this, intent)
    // The label is set without waiting for the service, which may still decline to scan, for
    // example with Bluetooth off.
    toggleButton.text = "Parar scan"
  }

  private fun stopGateway() {
    val intent = Intent(this, GatewayService::class.java).setAction(GatewayConfig.ACTION_STOP)
    // A plain startService is enough, since ACTION_STOP does not enter the foreground.
    startService(intent)
    toggleButton.text = "Iniciar scan"
  }

  override fun onStatusChanged(status: String) {
    // The service may call from MQTT threads, so views are updated through runOnUiThread.
    runOnUiThread { statusText.text = status }
  }

  override fun onDevicesUpdated(display: String) {
    runOnUiThread { deviceListText.text = display }
  }
}
