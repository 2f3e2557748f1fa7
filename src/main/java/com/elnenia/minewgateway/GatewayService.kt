/*
 * Runs the beacon gateway as an Android service: a BLE scan keeps the latest peripheral list, and
 * a main-thread timer turns that list into JSON every two seconds and publishes it over MQTT.
 * While the broker is unreachable, payloads wait in a bounded queue that is drained on each
 * (re)connect, followed by a retained online status backed by an offline will. The broker can push
 * config and commands to per-gateway topics, which replace the settings, republish a retained
 * backup, start or stop scanning, or restart the app. Start and stop arrive as intent actions or
 * remote commands, and a locally bound UI reads scan state and receives status and device text
 * through one listener.
 */
package com.elnenia.minewgateway

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.util.Log

import androidx.core.app.NotificationCompat

import com.hivemq.client.mqtt.MqttClient
import com.hivemq.client.mqtt.MqttClientSslConfig
import com.hivemq.client.mqtt.mqtt3.Mqtt3AsyncClient
import com.melrelix.beaconplus.sdk.MTCentralManager
import com.melrelix.beaconplus.sdk.MTPeripheral
import com.melrelix.beaconplus.sdk.frames.AccFrame
import com.melrelix.beaconplus.sdk.frames.DeviceInfoFrame
import com.melrelix.beaconplus.sdk.frames.GInfoFrame
import com.melrelix.beaconplus.sdk.frames.HTFrame
import com.melrelix.beaconplus.sdk.frames.IBeaconFrame
import com.melrelix.beaconplus.sdk.frames.InfoFrame
import com.melrelix.beaconplus.sdk.frames.MinewFrame
import com.melrelix.beaconplus.sdk.frames.TamperProofFrame
import com.melrelix.beaconplus.sdk.frames.TlmFrame
import com.melrelix.beaconplus.sdk.frames.UidFrame
import com.melrelix.beaconplus.sdk.frames.UrlFrame
import com.melrelix.beaconplus.sdk.frames.VibrationFrame
import com.melrelix.beaconplus.sdk.interfaces.MTCentralManagerListener

import io.netty.handler.ssl.util.InsecureTrustManagerFactory

import java.util.concurrent.ConcurrentLinkedQueue

import javax.net.ssl.HostnameVerifier

import org.json.JSONArray
import org.json.JSONObject

private const val TAG = "GatewayService"

class GatewayService : Service() {
    /**
     * Hands the service instance straight to binders in the same process, so callers invoke its
     * methods directly instead of going through IPC.
     */
    inner class LocalBinder : Binder() {
        fun getService(): GatewayService = this@GatewayService
    }

    private val binder = LocalBinder()
    /**
     * Holds at most one listener, replaced rather than added; while it is null, status and device
     * updates are dropped.
     */
    private var listener: GatewayListener? = null
    /**
     * Created once by connectMqtt and kept for the life of the service; null means no connection
     * has been attempted yet.
     */
    private var mqttClient: Mqtt3AsyncClient? = null

    /**
     * Replaced wholesale from several threads: by load on start, and by remote config and restore
     * on MQTT callback threads. Volatile makes each new snapshot visible to the publish timer.
     */
    @Volatile private lateinit var settings: DeviceSettings
    /**
     * Written by the scan callback and read by the publish timer, which uses whatever list
     * reference was stored last.
     */
    @Volatile private var latestPeripherals: List<MTPeripheral> = emptyList()
    /**
     * Shared between the main-thread publisher and the MQTT connected listener, hence a concurrent
     * queue; each entry pairs a topic with its payload bytes.
     */
    private val publishQueue = ConcurrentLinkedQueue<Pair<String, ByteArray>>()

    private val publishHandler = Handler(Looper.getMainLooper())
    /**
     * Publishes once, then reschedules itself; startGateway posts it and stopGateway removes it,
     * so it repeats every 2000 ms only while the gateway is started.
     */
    private val publishRunnable = object : Runnable {
        override fun run() {
            publishLatest()
            publishHandler.postDelayed(this, GatewayConfig.PUBLISH_INTERVAL_MS)
        }
    }

    private val centralManager: MTCentralManager by lazy {
        MTCentralManager.getInstance(applicationContext)
    }

    /**
     * True from a successful startGateway until the next stopGateway; it guards against a second
     * scan and a second timer.
     */
    private var scanning = false

    override fun onBind(intent: Intent?): IBinder = binder

    fun setListener(l: GatewayListener?) {
        listener = l
        // Pushes the current state at once, so a newly bound UI does not wait for the next status
        // change.
        l?.onStatusChanged(if (scanning) "a fazer scan... (${settings.tabletId})" else "parado")
    }

    fun isScanning(): Boolean = scanning

    override fun onCreate() {
        super.onCreate()
        // Settings must be loaded before any method reads them; onCreate runs before
        // onStartCommand and onBind.
        settings = SettingsStore.load(applicationContext)
        createNotificationChannel()
        // Each scan result replaces the stored list and refreshes the UI text; publishing happens
        // separately, on the timer.
        centralManager.setMTCentralManagerListener(object : MTCentralManagerListener {
            override fun onScanedPeripheral(peripherals: List<MTPeripheral>) {
                latestPeripherals = peripherals
                updateDeviceDisplay(peripherals)
            }
        })
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // An explicit tablet id in the intent overrides the in-memory value only; this code does
        // not write it to SettingsStore.
        intent?.getStringExtra(GatewayConfig.EXTRA_TABLET_ID)?.let {
            settings = settings.copy(tabletId = it)
        }

        // A null intent, such as the system restarting a sticky service, or an unknown action only
        // keeps the service alive; scanning is not resumed here.
        when (intent?.action) {
            GatewayConfig.ACTION_START -> {
                // startForeground comes first, so the foreground-start deadline is met even when
                // startGateway returns early because Bluetooth is off.
                startForeground(GatewayConfig.NOTIFICATION_ID, buildNotification("a preparar..."))
                startGateway()
            }
            GatewayConfig.ACTION_STOP -> stopGateway()
            else -> return START_STICKY
        }
        return START_STICKY
    }

    private fun startGateway() {
        // Reloads before the scanning check, so even a repeated start picks up settings saved
        // since the last load.
        settings = SettingsStore.load(applicationContext)
        if (scanning) return

        val manager = getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
        val bluetoothAdapter: BluetoothAdapter? = manager.adapter
        // Without an enabled adapter nothing starts: no MQTT, no scan, no timer. The scanning flag
        // stays false, so a later start can try again.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
            notifyStatus("Bluetooth desligado")
            updateNotification("Bluetooth desligado")
            return
        }

        // The client is built once; later starts reuse it and rely on its automatic reconnect.
        if (mqttClient == null) {
            connectMqtt()
        }

        centralManager.clear()
        centralManager.startScan()
        
        // Uses post rather than postDelayed, so the first publish runs on the next main-loop pass
        // and later ones every interval.
        publishHandler.post(publishRunnable)

        scanning = true
        // Persists that scanning was left on; stopGateway writes false.
        SettingsStore.setAutoResumeScanning(applicationContext, true)
        notifyStatus("a fazer scan... (${settings.tabletId})")
        updateNotification("a fazer scan (${settings.tabletId})")
    }

    private fun stopGateway() {
        // Removed unconditionally, so a stop also clears any pending timer run left from an
        // earlier start.
        publishHandler.removeCallbacks(publishRunnable)
        if (scanning) {
            centralManager.stopScan()
            scanning = false
        }
        SettingsStore.setAutoResumeScanning(applicationContext, false)
        notifyStatus("parado")
        // Removes the foreground notification. The MQTT client stays connected with its command
        // subscription, so a remote start still reaches the service.
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    private fun connectMqtt() {
        // Fixar o ID do gateway definido no arranque para o tópico e o cliente.
        val gatewayId = settings.tabletId
        // The will topic is the same topic publishStatus uses, so the broker's offline message and
        // the online status share one retained slot.
        val statusTopic = GatewayConfig.statusTopic(gatewayId)

        // Example identifier: android-zona-teste-01-523441. The elapsedRealtime suffix gives a
        // client built after a process restart a different identifier.
        val builder = MqttClient.builder()
            .useMqttVersion3()
            .identifier("android-$gatewayId-${SystemClock.elapsedRealtime()}")
            .serverHost(settings.mqttHost)
            .serverPort(settings.mqttPort)
            // Retenta automaticamente sempre que a ligação cair, com a configuração por omissão.
        .automaticReconnectWithDefaultConfig()
        // Assim que (re)liga, drena os dados que se acumularam na fila enquanto estava
        // offline e publica o status.
            .addConnectedListener { flushPublishQueue() }
            // Testamento: se a ligação cair sem dar Disconnect limpo, o broker publica isto
            // por nós.
            .willPublish()
            .topic(statusTopic)
            .payload("""{"status":"offline","gw":"$gatewayId"}""".toByteArray(Charsets.UTF_8))
            .retain(true)
            .applyWillPublish()

        // Authentication is added only for a non-blank username; a null password is sent as zero
        // bytes.
        val username = settings.mqttUsername
        if (!username.isNullOrBlank()) {
            builder.simpleAuth()
                .username(username)
                .password((settings.mqttPassword ?: "").toByteArray(Charsets.UTF_8))
                .applySimpleAuth()
        }

        if (settings.useTls) {
            if (settings.trustAllCertificates) {
                // So para testes com certificado self-signed - nunca usar em producao.
                // Nem o certificado nem o hostname do broker sao verificados.
                log("AVISO: TLS ligado em modo confiar-em-tudo - so para testes, nunca usar em producao")
                builder.sslConfig(
                    MqttClientSslConfig.builder()
                        .trustManagerFactory(InsecureTrustManagerFactory.INSTANCE)
                        .hostnameVerifier(HostnameVerifier { _, _ -> true })
                        .build(),
                )
            } else {
                // Uses the library's default TLS settings with no custom trust manager or hostname
                // verifier.
                builder.sslWithDefaultConfig()
            }
        }
        // buildAsync only creates the client; nothing connects until connect() is called.
        val client = builder.buildAsync()

        // This callback covers only the first connect attempt; later reconnects pass through the
        // connected listener alone.
        client.connect().whenComplete { _, throwable ->
            if (throwable != null) {
                notifyStatus("MQTT falhou: ${throwable.message}")
            } else {
                notifyStatus("MQTT ligado a ${settings.mqttHost}:${settings.mqttPort}")
                // Subscriptions use the id captured at connect time, so a later tabletId change in
                // settings does not move them.
                subscribeControlTopics(client, gatewayId)
                publishStatus(client, "online")
                // Backup inicial ao ligar.
                publishBackup(client)
            }
        }

        // Assigned right after connect() returns, while the connection may still be in progress.
        mqttClient = client
    }

    // Subscreve ao topico de configuracao remota e ao de comandos deste gateway.
    private fun subscribeControlTopics(client: Mqtt3AsyncClient, gatewayId: String) {
        client.subscribeWith()
            .topicFilter(GatewayConfig.configTopic(gatewayId))
            .callback { publish ->
                try {
                    // The payload must be a UTF-8 JSON object; anything else throws and is only
                    // logged.
                    val json = JSONObject(String(publish.payloadAsBytes, Charsets.UTF_8))
                    // The whole settings snapshot is replaced by what SettingsStore returns and
                    // affects later publishes; the existing client's host, credentials and topics
                    // are not rebuilt here.
                    settings = SettingsStore.applyRemoteConfig(applicationContext, json)
                    log("config remota aplicada: $json")
                    val who = settings.displayName.ifBlank { settings.tabletId }
                    notifyStatus("config atualizada ($who)")
                    // Publica o backup do novo estado (sobrepõe o retido anterior).
                    publishBackup(client)
                } catch (t: Throwable) {
                    // Errors reach the log only when verboseLogging is on.
                    log("erro a aplicar config remota: ${t.message}")
                }
            }
            .send()

        client.subscribeWith()
            .topicFilter(GatewayConfig.commandTopic(gatewayId))
            .callback { publish ->
                try {
                    val json = JSONObject(String(publish.payloadAsBytes, Charsets.UTF_8))
                    handleCommand(json)
                } catch (t: Throwable) {
                    log("erro a processar comando: ${t.message}")
                }
            }
            .send()
    }

    // Executa um comando remoto recebido no tópico de comandos.
    private fun handleCommand(json: JSONObject) {
        // optString returns an empty string for a missing action, which matches no branch, so
        // missing or unknown actions are ignored.
        val action = json.optString("action")
        log("comando recebido: $action")
        when (action) {
            "start" -> {
                // Same path as an ACTION_START intent: foreground first, then start.
                startForeground(GatewayConfig.NOTIFICATION_ID, buildNotification("a preparar..."))
                startGateway()
            }
            "stop" -> {
                stopGateway()
            }
            "restart" -> {
                restartApp()
            }
            "restore" -> {
                // A restore with no settings object is dropped without logging.
                val payload = json.optJSONObject("settings") ?: return
                settings = SettingsStore.applyRestoreConfig(applicationContext, payload)
                log("restauro aplicado: $payload")
                // The restart follows so the app comes back up running on the restored settings.
                restartApp()
            }
        }
    }

    // Publica o backup atual (retido) com as definições conhecidas deste gateway.
    private fun publishBackup(client: Mqtt3AsyncClient) {
        // Built from the current snapshot and retained, so the broker keeps only the newest backup
        // per topic and delivers it to new subscribers.
        val payload = SettingsStore.toBackupJson(settings).toString().toByteArray(Charsets.UTF_8)
        client.publishWith()
            .topic(GatewayConfig.backupTopic(settings.tabletId))
            .payload(payload)
            .retain(true)
            .send()
    }

    // Reinicia a aplicação agendando um relançamento da MainActivity e terminando o processo;
    // o AlarmManager traz a app de volta automaticamente.
    private fun restartApp() {
        // FLAG_ONE_SHOT makes the intent usable once, and CLEAR_TASK launches the activity into a
        // fresh task.
        val restart = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE,
        )
        val alarm = getSystemService(ALARM_SERVICE) as AlarmManager
        // RTC does not wake a sleeping device, so the relaunch fires one second later or at the
        // next wake-up.
        alarm.set(AlarmManager.RTC, System.currentTimeMillis() + 1000L, restart)
        // Ends the process immediately with no clean MQTT disconnect, so the broker publishes the
        // offline will once it sees the connection close.
        Process.killProcess(Process.myPid())
    }

    /**
     * Writes one line per peripheral that has a frame handler and MAC, e.g. 11:22:33:44:55:66
     * rssi=-67  battery=90  name=x. An empty list sends an empty string, which clears the UI.
     */
    private fun updateDeviceDisplay(peripherals: List<MTPeripheral>) {
        val builder = StringBuilder()
        for (peripheral in peripherals) {
            val handler = peripheral.mMTFrameHandler ?: continue
            val mac = handler.mac ?: continue
            builder.append("$mac  rssi=${handler.rssi}  battery=${handler.battery}  name=${handler.name}\n")
        }
        listener?.onDevicesUpdated(builder.toString())
    }

    private fun publishLatest() {
        // Read once per run, so a config change mid-loop does not mix two blocklists.
        val blocklist = settings.macBlocklist
        val adv = JSONArray()

        for (peripheral in latestPeripherals) {
            val handler = peripheral.mMTFrameHandler ?: continue
            val mac = handler.mac ?: continue
            // Blocklist entries must be lowercase with no colons: AA:BB:CC:DD:EE:FF is checked as
            // aabbccddeeff.
            if (blocklist.contains(mac.lowercase().replace(":", ""))) continue

            val rssi = handler.rssi
            val frames = handler.advFrames
            // Peripherals with no advertised frames still get one summary entry, so they are
            // reported.
            if (frames.isNullOrEmpty()) {
                adv.put(baseDeviceJson(mac, rssi, handler.name, handler.battery))
                continue
            }
            // Each frame becomes its own entry, so a beacon sending three frame types adds three
            // objects with the same mac and rssi.
            for (frame in frames) {
                adv.put(frameToJson(mac, rssi, frame))
            }
        }

        // Nothing is published or queued when no device passes the filters.
        if (adv.length() > 0) publish(adv)
    }

    /**
     * A summary entry with no type field; a missing name is sent as a dash.
     */
    private fun baseDeviceJson(mac: String, rssi: Int, name: String?, battery: Int): JSONObject =
        JSONObject().apply {
            put("mac", mac)
            put("rssi", rssi)
            put("name", name ?: "-")
            put("battery", battery)
        }

    /**
     * mac, rssi and type are always present; type-specific fields come from the first matching
     * branch, and unlisted frame types get only the common fields.
     */
    private fun frameToJson(mac: String, rssi: Int, frame: MinewFrame): JSONObject =
        JSONObject().apply {
            put("mac", mac)
            put("rssi", rssi)
            put("type", frame.frameType.name)
            when (frame) {
                is VibrationFrame -> {
                    put("battery", frame.battery)
                    put("vibration", frame.isVibrationStatus)
                }
                is AccFrame -> {
                    put("battery", frame.battery)
                    put("x_axis", frame.xAxis)
                    put("y_axis", frame.yAxis)
                    put("z_axis", frame.zAxis)
                }
                is InfoFrame -> {
                    put("name", frame.name)
                    put("major", frame.major)
                    put("minor", frame.minor)
                    put("battery_voltage", frame.batteryVoltage)
                }
                is HTFrame -> {
                    put("battery", frame.battery)
                    put("temperature", frame.temperature)
                    put("humidity", frame.humidity)
                }
                is IBeaconFrame -> {
                    put("battery", frame.battery)
                    put("uuid", frame.uuid)
                    put("major", frame.major)
                    put("minor", frame.minor)
                    put("tx_power", frame.txPower)
                }
                is UidFrame -> {
                    put("namespace", frame.namespaceId)
                    put("instance", frame.instanceId)
                    put("tx_power", frame.txPower)
                }
                is TlmFrame -> {
                    // Here the battery key carries batteryVol, while InfoFrame reports its voltage
                    // under battery_voltage.
                    put("battery", frame.batteryVol)
                    put("temperature", frame.temperature)
                    put("adv_cnt", frame.advCount)
                    put("sec_cnt", frame.secCount)
                }
                is UrlFrame -> {
                    put("url", frame.urlString)
                    put("tx_power", frame.txPower)
                }
                is TamperProofFrame -> {
                    put("battery", frame.battery)
                    put("tamper_status", frame.tamperProofStatus)
                }
                is GInfoFrame -> {
                    put("battery", frame.battery)
                    put("uuid", frame.uuid)
                }
                is DeviceInfoFrame -> {
                    put("name", frame.name)
                    put("battery", frame.battery)
                }
            }
        }

    private fun publish(advArray: JSONArray) {
        // Example: {"gw":"zona-teste-01","adv":[...]} sent to minew/android/zona-teste-01.
        val payload = JSONObject().apply {
            put("gw", settings.tabletId)
            put("adv", advArray)
        }

        val topic = GatewayConfig.dataTopic(settings.tabletId)
        val bytes = payload.toString().toByteArray(Charsets.UTF_8)
        enqueueOrSend(topic, bytes)
    }

    /**
     * Retained, so subscribers that join later see the latest status; it replaces the retained
     * offline will when the gateway comes back.
     */
    private fun publishStatus(client: Mqtt3AsyncClient, status: String) {
        val loc = readLastKnownLocation()
        val payload = JSONObject().apply {
            put("status", status)
            put("gw", settings.tabletId)
            put("name", settings.displayName)
            put("mobile", settings.isMobile)
            // Coordinates are left out entirely, not sent as null, when no location is known.
            if (loc != null) {
                put("lat", loc.latitude)
                put("lon", loc.longitude)
            }
            // Fixed literals that match the version text in MainActivity's footer.
            put("app_version", "0.2")
            put("version_code", 2)
        }
        client.publishWith()
            .topic(GatewayConfig.statusTopic(settings.tabletId))
            .payload(payload.toString().toByteArray(Charsets.UTF_8))
            .retain(true)
            .send()
    }

    // Ultima localizacao conhecida (sem pedir uma fresca); devolve null se a permissao
    // nao estiver dada ou se nao houver fix recente.
    private fun readLastKnownLocation(): Location? {
        return try {
            val lm = getSystemService(LOCATION_SERVICE) as LocationManager
            // Takes the GPS fix first and the network fix only when GPS has none.
            lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                ?: lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        } catch (_: Throwable) {
            null
        }
    }

    private fun enqueueOrSend(topic: String, payload: ByteArray) {
        val client = mqttClient
        // Sends directly only when the client reports connected; the send is fire-and-forget and
        // its future is not checked.
        if (client != null && client.state.isConnected) {
            client.publishWith().topic(topic).payload(payload).send()
        } else {
            // The queue holds at most 50 entries. At 50, the oldest is dropped before adding, so
            // after a long outage only the newest 50 payloads remain, about 100 s of data at one
            // every 2 s.
            if (publishQueue.size >= GatewayConfig.PUBLISH_QUEUE_MAX) {
                publishQueue.poll()
            }
            publishQueue.add(topic to payload)
        }
    }

    private fun flushPublishQueue() {
        // Runs on every (re)connect from the client's listener thread, while the timer may still
        // be adding entries.
        val client = mqttClient ?: return
        while (publishQueue.isNotEmpty()) {
            // poll can return null if the queue empties between the check and the poll; break then
            // ends the loop.
            val (topic, payload) = publishQueue.poll() ?: break
            client.publishWith().topic(topic).payload(payload).send()
        }
        // The status follows the backlog on every (re)connect.
        publishStatus(client, "online")
    }

    private fun notifyStatus(status: String) {
        // May run on MQTT callback threads, so the listener has to handle its own threading.
        listener?.onStatusChanged(status)
    }

    private fun log(message: String) {
        if (settings.verboseLogging) {
            Log.d(TAG, message)
        }
    }

    private fun createNotificationChannel() {
        // The channel must exist before startForeground posts to it, which onCreate guarantees;
        // low importance keeps it silent.
        val channel = NotificationChannel(
            GatewayConfig.NOTIFICATION_CHANNEL_ID,
            "DiGO Farol",
            NotificationManager.IMPORTANCE_LOW,
        )
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(channel)
    }

    /**
     * Ongoing, so the user cannot swipe it away while the service is in the foreground.
     */
    private fun buildNotification(text: String): Notification =
        NotificationCompat.Builder(this, GatewayConfig.NOTIFICATION_CHANNEL_ID)
            .setContentTitle("DiGO Farol")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setOngoing(true)
            .build()

    private fun updateNotification(text: String) {
        val manager = getSystemService(NotificationManager::class.java)
        // Uses the same id as startForeground, so this replaces the text of the foreground
        // notification.
        manager.notify(GatewayConfig.NOTIFICATION_ID, buildNotification(text))
    }

    override fun onDestroy() {
        // stopGateway also clears the auto-resume flag; after the clean disconnect the broker
        // discards the will.
        stopGateway()
        mqttClient?.disconnect()
        super.onDestroy()
    }
}
