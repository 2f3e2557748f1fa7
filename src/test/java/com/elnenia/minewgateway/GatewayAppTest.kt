package com.elnenia.minewgateway

import android.app.AlarmManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.hivemq.client.mqtt.MqttClient
import com.hivemq.client.mqtt.MqttGlobalPublishFilter
import com.hivemq.client.mqtt.mqtt3.Mqtt3BlockingClient
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import standin.BeaconAdvertiser
import standin.GatewayHost
import standin.BeaconAdvertiser.advertisement
import standin.BeaconAdvertiser.manufacturerData
import standin.BeaconAdvertiser.serviceData
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class GatewayAppTest {
  /**
   * Used as tablet id, inside every topic name and in the status text. Taking it from nanoTime
   * gives each run topics of its own on a shared broker.
   */
  private val id = "t${System.nanoTime()}"
  /**
   * Every subscriber connection is kept here so tearDown can close it. runCatching lets one failed
   * disconnect pass without skipping the others or the broker kill.
   */
  private val subscribers = mutableListOf<Mqtt3BlockingClient>()
  private var extraBroker: java.lang.Process? = null

  @After fun tearDown() {
    subscribers.forEach { runCatching { it.disconnect() } }
    extraBroker?.destroy()
  }

  private fun storeSettings(port: Int = 1883, blocklist: Set<String> = emptySet(), host: GatewayHost) =
    SettingsStore.save(host.app, DeviceSettings("127.0.0.1", port, null, null, false, false, id, "Sala",
      false, blocklist, false))

  /**
   * publishes() is registered before the subscribe is sent, so a message arriving right after the
   * subscription takes effect is still queued for next().
   */
  private fun subscribe(topic: String, port: Int = 1883): Mqtt3BlockingClient.Mqtt3Publishes {
    val client = MqttClient.builder().useMqttVersion3().serverHost("127.0.0.1").serverPort(port).buildBlocking()
    client.connect()
    subscribers += client
    val publishes = client.publishes(MqttGlobalPublishFilter.ALL)
    client.subscribeWith().topicFilter(topic).send()
    return publishes
  }

  /**
   * A throwaway publisher that connects, sends the JSON once and disconnects. It always targets
   * port 1883, whatever port storeSettings was given.
   */
  private fun send(topic: String, json: String) {
    val client = MqttClient.builder().useMqttVersion3().serverHost("127.0.0.1").serverPort(1883).buildBlocking()
    client.connect()
    client.publishWith().topic(topic).payload(json.toByteArray()).send()
    client.disconnect()
  }

  /**
   * Waits up to the given seconds and parses the payload as JSON. A timeout yields null, which the
   * counting loop in the offline test uses as its stop signal.
   */
  private fun Mqtt3BlockingClient.Mqtt3Publishes.next(seconds: Long = 5): JSONObject? =
    receive(seconds, TimeUnit.SECONDS).map { JSONObject(String(it.payloadAsBytes)) }.orElse(null)

  private fun MainActivity.text(viewId: Int) = findViewById<TextView>(viewId).text.toString()

  /** Starts scanning from the toggle, as a user with every permission granted would. */
  private fun startedGateway(host: GatewayHost): MainActivity {
    // Granting everything before launch lets the toggle click go straight to starting the service
    // instead of opening a permission request.
    host.grantPermissions()
    val activity = host.launch().get()
    activity.findViewById<Button>(R.id.toggleButton).performClick()
    // The click only queues a service intent. Delivering it here starts the service before the
    // caller asserts on scanning or status.
    host.deliverServiceIntents()
    return activity
  }

  /**
   * Fails with the current status text as the message if no status starting with the prefix
   * appears within 10 000 ms.
   */
  private fun awaitStatus(host: GatewayHost, activity: MainActivity, prefix: String) = assertTrue(
    activity.text(R.id.statusText), host.runUntil(10000) { activity.text(R.id.statusText).startsWith(prefix) })

  private fun advertiseTwoBeacons(host: GatewayHost) {
    // Per the assertions below, HT-1's service data yields battery 100 and temperature 23.5, while
    // IB-2 is listed with battery -1.
    BeaconAdvertiser(host.app, "C3:00:00:00:00:01", "HT-1")
      .advertise(-60, advertisement("HT-1", serviceData(0xFFE1, "A1 64 1780 3200")))
    BeaconAdvertiser(host.app, "C3:00:00:00:00:02", "IB-2").advertise(-70, advertisement("IB-2",
      manufacturerData(0x004C, "0215 E2C56DB5DFFB48D2B060D0F5A71096E0 0001 0002 C5")))
    // Runs the scan callbacks posted to the main looper so the device list is filled before it is
    // read.
    shadowOf(Looper.getMainLooper()).idle()
  }

  @Test fun mainScreenShowsFooterAndOpensSettings() {
    val host = GatewayHost()
    val activity = host.launch().get()
    // The footer is the developed_by string followed by the version name and, in parentheses, the
    // version code.
    assertEquals(activity.getString(R.string.developed_by) + " · v0.2 (2)", activity.text(R.id.footerText))
    assertEquals("parado", activity.text(R.id.statusText))
    activity.findViewById<Button>(R.id.settingsButton).performClick()
    assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
  }

  @Test fun toggleAsksOnlyForMissingPermissionsAndReportsDenial() {
    val host = GatewayHost()
    // Pre-granting BLUETOOTH_SCAN lets the second request be checked to leave out what is already
    // held.
    shadowOf(host.app).grantPermissions("android.permission.BLUETOOTH_SCAN")
    val activity = host.launch().get()
    // A dismissed dialog answers with no permissions at all.
    activity.findViewById<Button>(R.id.toggleButton).performClick()
    activity.onRequestPermissionsResult(shadowOf(activity).lastRequestedPermission.requestCode, emptyArray(), IntArray(0))
    assertEquals("permissoes negadas", activity.text(R.id.statusText))
    assertEquals("Iniciar scan", activity.text(R.id.toggleButton))

    // A second attempt asks again but only for the missing permissions. Denying all of them gives
    // the same status and leaves the service idle.
    activity.findViewById<Button>(R.id.toggleButton).performClick()
    val request = shadowOf(activity).lastRequestedPermission
    assertFalse(request.requestedPermissions.contains("android.permission.BLUETOOTH_SCAN"))
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
      IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
    assertEquals("permissoes negadas", activity.text(R.id.statusText))
    assertFalse(host.service.isScanning())
  }

  @Test fun toggleStartsScanningInTheForegroundAndStopsIt() {
    val host = GatewayHost()
    storeSettings(host = host)
    val activity = startedGateway(host)
    // The running status embeds the tablet id saved by storeSettings.
    assertEquals("a fazer scan... ($id)", activity.text(R.id.statusText))
    assertEquals("Parar scan", activity.text(R.id.toggleButton))
    assertNotNull(shadowOf(host.service).lastForegroundNotification)
    // The shadow scanner counts registered scans. Exactly one must be active while running and
    // none after stopping.
    val scanner = shadowOf(host.app.getSystemService(android.bluetooth.BluetoothManager::class.java).adapter.bluetoothLeScanner)
    assertEquals(1, scanner.activeScans.size)
    // The MQTT connection is made asynchronously after scanning starts, so the status is awaited
    // rather than read once.
    awaitStatus(host, activity, "MQTT ligado a 127.0.0.1:1883")

    activity.findViewById<Button>(R.id.toggleButton).performClick()
    // Stopping also travels as a service intent, so it must be delivered before the status, scan
    // count and foreground state are checked.
    host.deliverServiceIntents()
    assertEquals("parado", activity.text(R.id.statusText))
    assertEquals(0, scanner.activeScans.size)
    assertTrue(shadowOf(host.service).isForegroundStopped)
  }

  @Test fun bluetoothOffStopsTheStart() {
    // Built with false, this host makes the start end at "Bluetooth desligado" without scanning,
    // as the asserts below expect.
    val host = GatewayHost(false)
    val activity = startedGateway(host)
    assertEquals("Bluetooth desligado", activity.text(R.id.statusText))
    assertFalse(host.service.isScanning())
  }

  @Test fun scannedBeaconsAreListedAndPublishedWithoutBlocklistedOnes() {
    val host = GatewayHost()
    storeSettings(blocklist = setOf("c30000000002"), host = host)
    // Both subscriptions are made before the gateway starts so the first online status and the
    // first data batch are not missed.
    val status = subscribe(GatewayConfig.statusTopic(id))
    val data = subscribe(GatewayConfig.dataTopic(id))
    val activity = startedGateway(host)
    advertiseTwoBeacons(host)

    val list = activity.text(R.id.deviceListText)
    assertTrue(list, list.contains("C3:00:00:00:00:01  rssi=-60  battery=100  name=HT-1"))
    assertTrue(list, list.contains("C3:00:00:00:00:02  rssi=-70  battery=-1  name=IB-2"))

    awaitStatus(host, activity, "MQTT ligado")
    val online = status.next()!!
    assertEquals("online", online.getString("status"))
    assertEquals("Sala", online.getString("name"))
    // A predicate that is never true just lets the full 3 s pass, giving the gateway time to
    // publish a data batch.
    host.runUntil(3000) { false }
    val message = data.next()!!
    assertEquals(id, message.getString("gw"))
    val adv = message.getJSONArray("adv")
    // One frame only: IB-2 is dropped by the blocklist and HT-1 remains.
    assertEquals(1, adv.length())
    val frame = adv.getJSONObject(0)
    assertEquals("C3:00:00:00:00:01", frame.getString("mac"))
    assertEquals("FrameHTSensor", frame.getString("type"))
    assertEquals(23.5, frame.getDouble("temperature"), 0.01)
  }

  @Test fun publishesQueuedWhileOfflineAreCappedAndSentOnConnect() {
    // Binding port 0 picks a free port and closing the socket frees it, so nothing listens there
    // when the gateway starts and it stays offline.
    val port = ServerSocket(0).use { it.localPort }
    val host = GatewayHost()
    storeSettings(port = port, host = host)
    startedGateway(host)
    advertiseTwoBeacons(host)
    // Two minutes of looper time with no broker lets publishes pile up in the gateway's queue.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2 * 60))

    // Both the gateway and the subscriber now reach this mosquitto instance on the chosen port.
    extraBroker = ProcessBuilder("mosquitto", "-p", port.toString()).redirectErrorStream(true).start()
    var data: Mqtt3BlockingClient.Mqtt3Publishes? = null
    // mosquitto takes a moment to start accepting connections, so subscribing is retried until it
    // succeeds.
    while (data == null) data = runCatching { subscribe(GatewayConfig.dataTopic(id), port) }.getOrNull()
    var received = 0
    // The first wait is long to give the gateway time to reconnect and flush. After that, 2 s of
    // quiet ends the count, and exactly 50 shows the queue was capped.
    while (data.next(if (received == 0) 20 else 2) != null) received++
    assertEquals(50, received)
  }

  @Test fun tlsTrustingEveryCertificateWithCredentialsReachesTheBroker() {
    val dir = java.nio.file.Files.createTempDirectory("tls").toFile()
    // Runs a command-line tool and fails the test unless it exits with status 0.
    fun exec(vararg command: String) = assertEquals(0, ProcessBuilder(*command).redirectErrorStream(true).start().waitFor())
    exec("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "1", "-subj", "/CN=broker",
      "-keyout", "$dir/key.pem", "-out", "$dir/cert.pem")
    exec("mosquitto_passwd", "-b", "-c", "$dir/passwd", "gw", "segredo")
    val port = ServerSocket(0).use { it.localPort }
    // The broker listens only on loopback at the free port, serves that certificate and refuses
    // anonymous clients. The connection therefore needs both TLS and the gw credentials.
    java.io.File(dir, "tls.conf").writeText("listener $port 127.0.0.1\ncertfile $dir/cert.pem\nkeyfile $dir/key.pem\n" +
      "password_file $dir/passwd\nallow_anonymous false\nuser root\n")
    extraBroker = ProcessBuilder("mosquitto", "-c", "$dir/tls.conf").redirectErrorStream(true).start()

    val host = GatewayHost()
    SettingsStore.save(host.app, DeviceSettings("127.0.0.1", port, "gw", "segredo", true, true, id, "Sala",
      false, emptySet(), false))
    awaitStatus(host, startedGateway(host), "MQTT ligado a 127.0.0.1:$port")
  }

  @Test fun settingsScreenNormalisesWhatItSaves() {
    val host = GatewayHost()
    // Built without GatewayHost.launch, so the form shows the store's defaults, including the
    // default broker host.
    val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    assertEquals(GatewayConfig.DEFAULT_MQTT_HOST, settings.findViewById<EditText>(R.id.mqttHostInput).text.toString())
    fun field(viewId: Int, value: String) = settings.findViewById<EditText>(viewId).setText(value)
    field(R.id.tabletIdInput, "  Zona-B ")
    field(R.id.mqttHostInput, "   ")
    field(R.id.mqttPortInput, "18x3")
    field(R.id.mqttUsernameInput, "  ")
    field(R.id.mqttPasswordInput, "   ")
    field(R.id.macBlocklistInput, " AA:BB:CC:DD:EE:FF, ,aabb,aabb")
    settings.findViewById<Switch>(R.id.useTlsSwitch).isChecked = true
    settings.findViewById<Button>(R.id.saveSettingsButton).performClick()

    // The saved values show the normalising. Tablet id "  Zona-B " becomes "zona-b". A blank host
    // falls back to the default. Port "18x3" falls back to 1883. Blank credentials become null.
    // The blocklist is split on commas, with colons removed, case lowered, and blanks and
    // duplicates dropped.
    val saved = SettingsStore.load(host.app)
    assertEquals("zona-b", saved.tabletId)
    assertEquals("192.168.1.90", saved.mqttHost)
    assertEquals(1883, saved.mqttPort)
    assertNull(saved.mqttUsername)
    assertNull(saved.mqttPassword)
    assertTrue(saved.useTls)
    assertEquals(setOf("aabbccddeeff", "aabb"), saved.macBlocklist)
    // After saving, the form shows the normalised id in place of what was typed.
    assertEquals("zona-b", settings.findViewById<EditText>(R.id.tabletIdInput).text.toString())

    val battery = settings.findViewById<Button>(R.id.batteryButton)
    battery.performClick()
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(settings).nextStartedActivity.action)
    // Once the app is exempt from battery optimisation, a newly built settings screen shows the
    // battery button as done and disabled.
    shadowOf(host.app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(host.app.packageName, true)
    Robolectric.buildActivity(SettingsActivity::class.java).setup().get().findViewById<Button>(R.id.batteryButton).let {
      assertEquals("Bateria: OK", it.text.toString())
      assertFalse(it.isEnabled)
    }
  }

  @Test fun remoteConfigChangesSettingsAndPublishesTheBackup() {
    val host = GatewayHost()
    storeSettings(host = host)
    // Subscribed before start, so the first backup, published at startup, is received and still
    // carries "Sala".
    val backup = subscribe(GatewayConfig.backupTopic(id))
    val activity = startedGateway(host)
    assertEquals("Sala", backup.next()!!.getString("displayName"))

    send(GatewayConfig.configTopic(id), """{"displayName":"Entrada","macBlocklist":["aabb"]}""")
    awaitStatus(host, activity, "config atualizada (Entrada)")
    val stored = SettingsStore.load(host.app)
    assertEquals(setOf("aabb"), stored.macBlocklist)
    assertEquals("127.0.0.1", stored.mqttHost)
    assertEquals("Entrada", backup.next()!!.getString("displayName"))
  }

  @Test fun remoteCommandsStopStartRestartAndRestore() {
    val host = GatewayHost()
    storeSettings(host = host)
    val backup = subscribe(GatewayConfig.backupTopic(id))
    val activity = startedGateway(host)
    // The backup goes out after the control topics are subscribed.
    assertNotNull(backup.next())

    send(GatewayConfig.commandTopic(id), """{"action":"stop"}""")
    awaitStatus(host, activity, "parado")
    // A remote stop also clears the auto-resume flag that the watchdog consults.
    assertFalse(SettingsStore.isAutoResumeScanning(host.app))
    send(GatewayConfig.commandTopic(id), """{"action":"start"}""")
    assertTrue(host.runUntil(5000) { host.service.isScanning() })

    // The alarm shadow is taken before the restart so the relaunch alarm it schedules can be read
    // afterwards.
    val alarms = shadowOf(host.app.getSystemService(AlarmManager::class.java))
    send(GatewayConfig.commandTopic(id), """{"action":"restart"}""")
    // A restart kills the app's own process, which ShadowProcess records, after scheduling an
    // alarm that relaunches MainActivity.
    assertTrue(host.runUntil(5000) { ShadowProcess.wasKilled(Process.myPid()) })
    val relaunch = shadowOf(alarms.nextScheduledAlarm!!.operation).savedIntent
    assertEquals(MainActivity::class.java.name, relaunch.component?.className)

    // Clearing the kill record makes the next wasKilled check reflect only the restore.
    ShadowProcess.clearKilledProcesses()
    // A backup of the current settings with a changed name and port, sent as the restore payload.
    val restored = SettingsStore.toBackupJson(SettingsStore.load(host.app).copy(displayName = "Cais", mqttPort = 1884))
    send(GatewayConfig.commandTopic(id), """{"action":"restore","settings":$restored}""")
    assertTrue(host.runUntil(5000) { ShadowProcess.wasKilled(Process.myPid()) })
    // The restore also ends in a process kill, yet only one alarm remains scheduled.
    assertEquals(1, alarms.scheduledAlarms.size)
    val stored = SettingsStore.load(host.app)
    assertEquals("Cais", stored.displayName)
    assertEquals(1884, stored.mqttPort)
  }

  @Test fun watchdogBringsScanningBackOnlyWhenItWasOn() {
    val host = GatewayHost()
    // Launching twice must still leave a single watchdog unit under the unique name, enqueued.
    host.launch()
    host.launch()
    val work = WorkManager.getInstance(host.app).getWorkInfosForUniqueWork("gateway_watchdog").get()
    assertEquals(1, work.size)
    assertEquals(WorkInfo.State.ENQUEUED, work[0].state)
    val driver = WorkManagerTestInitHelper.getTestDriver(host.app)!!

    // With auto-resume off, a watchdog period starts nothing. Once it is on, the next period
    // starts the service with ACTION_START.
    driver.setPeriodDelayMet(work[0].id)
    assertNull(shadowOf(host.app).nextStartedService)
    SettingsStore.setAutoResumeScanning(host.app, true)
    driver.setPeriodDelayMet(work[0].id)
    assertEquals(GatewayConfig.ACTION_START, shadowOf(host.app).nextStartedService.action)
  }

  @Test fun remoteConfigTouchesOnlyWhatItNamesAndRestoreReplacesAll() {
    val host = GatewayHost()
    val base = SettingsStore.load(host.app).copy(mqttUsername = "u", mqttPassword = "p", macBlocklist = setOf("aa"))
    SettingsStore.save(host.app, base)
    val changed = SettingsStore.applyRemoteConfig(host.app, JSONObject("""{"mqttPort":8883,"mqttUsername":null,"mqttPassword":" "}"""))
    assertEquals(base.copy(mqttPort = 8883, mqttUsername = null, mqttPassword = null), changed)
    assertEquals(changed, SettingsStore.load(host.app))

    // A restore naming only tabletId resets every other field to its default, such as the default
    // host and an empty blocklist. A backup of base restores base exactly, credentials included.
    val restored = SettingsStore.applyRestoreConfig(host.app, JSONObject("""{"tabletId":"z9"}"""))
    assertEquals(GatewayConfig.DEFAULT_MQTT_HOST, restored.mqttHost)
    assertEquals(emptySet<String>(), restored.macBlocklist)
    assertEquals(base, SettingsStore.applyRestoreConfig(host.app, SettingsStore.toBackupJson(base)))
  }
}
