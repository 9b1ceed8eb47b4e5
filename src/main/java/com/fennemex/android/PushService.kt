/*
 * Runs a foreground Android service that keeps one push socket client alive, publishes its
 * connection state and turns inbound incident frames into notifications. onCreate registers five
 * notification channels, and onStartCommand promotes the service to foreground before calling
 * bootClient. bootClient reads the token and base URL, hashes the config and replaces the client
 * only when that hash changes. handleInboundMessage dedups incidents through markEventSeen, posts
 * notifications for fresh ones and acks each incident that has an event_id over the current
 * socket. Connection state is shared through a companion StateFlow that is not tied to any one
 * service instance.
 */
package com.fennemex.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.healing.ConnectionState
import app.healing.ConnectionStatePublisher
import app.healing.HealingBridge
import app.healing.IncidentNotifications
import app.healing.PushSocketCallbacks
import app.healing.PushSocketClient
import app.healing.SecureTokenStore
import app.healing.getOrCreateDeviceId
import app.healing.markEventSeen
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicReference

/**
 * WarpFleet foreground service: long-lived WebSocket to the agent push server
 * (see [PushSocketClient]).
 */
class PushService : Service() {

    /**
     * Holds the live client; getAndSet(null) lets onDestroy and bootClient detach and stop a given
     * instance without both stopping it.
     */
    private val client = AtomicReference<PushSocketClient?>(null)
    /**
     * Serialises bootClient so two start commands cannot both build a client for the same config.
     */
    private val bootLock = Any()
    /**
     * Parses each inbound text as JSON; a malformed frame makes JSONObject throw, and the catch
     * drops that frame instead of propagating the error to the caller.
     */
    internal val pushCallbacks = object : PushSocketCallbacks {
        override fun onInboundText(text: String) {
            try {
                handleInboundMessage(JSONObject(text))
            } catch (_: Throwable) {}
        }

        // Publishes the state to the flow first, then rewrites the persistent notification; any
        // state other than CONNECTED or CONNECTING falls into the else texts.
        override fun onConnectionStateChanged(state: ConnectionState) {
            publishState(state)
            updateNotification(
                when (state) {
                    ConnectionState.CONNECTED -> "Подключено к мосту"
                    ConnectionState.CONNECTING -> "Подключение к мосту…"
                    else -> "Ожидание"
                },
                when (state) {
                    ConnectionState.CONNECTED -> "Сервис активен"
                    ConnectionState.CONNECTING -> "Соединение…"
                    else -> "Отключено"
                }
            )
        }
    }

    /**
     * Hash of the config the current client was built from; it is null until the first successful
     * boot, so the first call always builds a client.
     */
    @Volatile
    private var configHash: Int? = null

    @Volatile
    var lastState: String = "starting"

    /**
     * Set first in onDestroy; onStartCommand and bootClient check it, so a start command arriving
     * after teardown does not build a new client.
     */
    @Volatile
    var destroyed = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // If the manager is unavailable, no channels are created. Re-creating an existing channel
        // id is allowed and keeps the user's importance and sound choices.
        val manager = getSystemService(NotificationManager::class.java) ?: return
        val defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // Critical channel: high importance, default notification sound and vibration. The pattern
        // is delay then alternating on/off milliseconds, so 0, 350, 250, 350 gives two 350 ms
        // pulses with no initial delay.
        manager.createNotificationChannel(
            NotificationChannel(
                "warpfleet_crit",
                "Критичные инциденты",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Срочные алерты — звук, вибрация, шторка"
                enableVibration(true)
                vibrationPattern = longArrayOf(0L, 350L, 250L, 350L)
                setSound(
                    defaultSound,
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                setBypassDnd(false)
            }
        )
        // Same importance as critical but silent: setSound(null, null) removes the sound while
        // vibration stays on.
        manager.createNotificationChannel(
            NotificationChannel(
                "warpfleet_high",
                "Важные инциденты",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Важные алерты — вибрация и шторка, без звука"
                enableVibration(true)
                setSound(null, null)
            }
        )
        // Medium and low channels are silent and do not vibrate; low importance also keeps
        // notifications from popping up.
        manager.createNotificationChannel(
            NotificationChannel(
                "warpfleet_med",
                "Средняя срочность",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "Средние алерты — тихо в шторке"
                enableVibration(false)
                setSound(null, null)
            }
        )
        manager.createNotificationChannel(
            NotificationChannel(
                "warpfleet_low",
                "Информационные",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Низкий приоритет — без всплытия"
                enableVibration(false)
                setSound(null, null)
            }
        )
        // Channel for the persistent foreground notification, kept at minimum importance with no
        // badge.
        manager.createNotificationChannel(
            NotificationChannel(
                "warpfleet_service",
                "Сервис",
                NotificationManager.IMPORTANCE_MIN
            ).apply {
                description = "Постоянное соединение для мгновенных уведомлений"
                setShowBadge(false)
                enableVibration(false)
                setSound(null, null)
            }
        )
    }

    /**
     * The flag is set before the client is stopped, so a bootClient that checks it afterwards
     * returns. State is forced to DISCONNECTED because the static flow would otherwise keep its
     * last value.
     */
    override fun onDestroy() {
        destroyed = true
        client.getAndSet(null)?.stop()
        publishState(ConnectionState.DISCONNECTED)
        super.onDestroy()
    }

    /**
     * Foreground starts before booting, so the service is promoted even when config is missing.
     * START_STICKY asks the system to restart the service after it is killed, which calls this
     * again with a null intent that is not read.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (destroyed) {
            return START_NOT_STICKY
        }
        startForegroundInternal(
            title = "WarpFleet активен",
            body = "Соединение устанавливается…"
        )
        bootClient(reason = "onStartCommand")
        return START_STICKY
    }

    /**
     * While config is incomplete, it only updates the notification; nothing is scheduled here, so
     * no client exists until the next start command.
     */
    private fun bootClient(reason: String) {
        synchronized(bootLock) {
            if (destroyed) return
            val prefs = getSharedPreferences("healing_bridge_prefs", MODE_PRIVATE)
            val token = SecureTokenStore.getBridgeToken(this).trim()
            // A blank stored URL stays empty instead of going to resolveBaseUrl, so the emptiness
            // check below catches it.
            val baseUrl = prefs.getString("bridge_remote_url", "")?.trim().orEmpty().let {
                if (it.isEmpty()) "" else HealingBridge.resolveBaseUrl(it, "")
            }

            if (token.isEmpty() || baseUrl.isEmpty()) {
                Log.w(TAG, "no bearer/url yet, idle; will retry on next start ($reason)")
                updateNotification(
                    title = "WarpFleet ждёт настройки",
                    body = "Введите токен и адрес моста"
                )
                return
            }

            val deviceId = getOrCreateDeviceId(this)
            val appVersion = packageManager.getPackageInfo(packageName, 0).versionName ?: "?"

            // Identical token, URL, device id and version give the same hash, so a repeated start
            // command keeps the live client. Changing any of them, such as the version after an
            // update, builds a new one.
            val newHash = (token + "|" + baseUrl + "|" + deviceId + "|" + appVersion).hashCode()
            if (client.get() != null && configHash == newHash) {
                Log.i(TAG, "config unchanged, keeping existing client ($reason)")
                return
            }

            configHash = newHash
            // The previous client is stopped before the replacement is created and connected.
            client.getAndSet(null)?.stop()
            val pushClient = PushSocketClient(
                baseUrl = baseUrl,
                bearerToken = token,
                deviceId = deviceId,
                appVersion = appVersion,
                callbacks = ConnectionStatePublisher(this)
            )
            client.set(pushClient)
            // Start only once per client instance.
            if (pushClient.running.compareAndSet(false, true)) {
                pushClient.stopped = false
                pushClient.attemptCount.set(0)
                pushClient.connect()
            }
        }
    }

    /**
     * Fields are read with opt getters, so missing ones become empty strings or 0 and a missing
     * body becomes an empty object rather than throwing.
     */
    fun handleInboundMessage(msg: JSONObject) {
        val type = msg.optString("type")
        val eventId = msg.optString("event_id")
        val body = msg.optJSONObject("body") ?: JSONObject()
        when (type) {
            "welcome" -> Log.i(
                TAG,
                "welcome pending=${body.optInt("pending_count")} server=${body.optString("server_version")}"
            )
            "incident" -> {
                // Without an event_id, the frame can be neither deduplicated nor acked, so it is
                // dropped.
                if (eventId.isBlank()) {
                    Log.w(TAG, "incident frame missing event_id; ignored")
                    return
                }
                // markEventSeen reports whether the id is new; a redelivered incident is acked
                // again but not notified twice.
                val fresh = markEventSeen(this, eventId)
                Log.i(TAG, "incident fresh=$fresh")
                if (fresh) {
                    postIncidentNotification(body)
                }
                // The ack goes out for fresh and repeated frames alike. No ack is sent if there is
                // no client or no open socket.
                client.get()?.webSocket?.let { socket ->
                    val ack = JSONObject().apply {
                        put("type", "ack")
                        put("event_id", eventId)
                    }.toString()
                    try {
                        socket.send(ack)
                    } catch (t: Throwable) {
                        Log.w("HealingPushWS", "ack send failed: ${t.message}")
                    }
                }
            }
            "action_received" -> Unit
            else -> Log.v(TAG, "ignored frame type=$type")
        }
    }

    /**
     * On Android 13 and later without POST_NOTIFICATIONS granted, it returns without posting.
     */
    private fun postIncidentNotification(body: JSONObject) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
            != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) return

        val incidentId = body.optString("incident_id")
        if (incidentId.isBlank()) return
        val serverName = body.optString("server_name").ifBlank { "Сервер" }
        val problemClass = body.optString("problem_class").ifBlank { "Инцидент" }
        val summary = body.optString("summary").takeIf { it.isNotBlank() }
        val recommendation = body.optString("recommendation").takeIf { it.isNotBlank() }
        val requiresApproval = body.optBoolean("requires_approval", false)
        // severity_code is read first, then severity, and a non-blank raw_severity overrides both.
        // For example, raw_severity "CRITICAL" lowercases to "critical", which contains "crit" and
        // selects the critical channel.
        val rawSeverityKey = body.optString("severity_code").ifBlank { body.optString("severity") }
        val rawSeverity = body.optString("raw_severity").ifBlank { rawSeverityKey }
        val severityKey = (rawSeverity.ifBlank { rawSeverityKey }).lowercase()

        // The first substring match wins in this order; a blank or unrecognised severity lands on
        // the medium channel.
        val channelId = when {
            "crit" in severityKey -> "warpfleet_crit"
            "high" in severityKey -> "warpfleet_high"
            "med" in severityKey -> "warpfleet_med"
            "advisory" in severityKey || "low" in severityKey -> "warpfleet_low"
            else -> "warpfleet_med"
        }

        // The prefix comes from the same raw severity; anything matching none of crit, high or
        // advisory gets the last, generic prefix.
        val emoji = when {
            "crit" in rawSeverity.lowercase() -> "\ud83d\udd25"
            "high" in rawSeverity.lowercase() -> "\u26a0\ufe0f"
            "advisory" in rawSeverity.lowercase() -> "\u2139\ufe0f"
            else -> "\u2022"
        }
        val title = "$emoji $serverName"
        // For example, problem class "Disk" with summary "95% full" gives "Disk — 95% full".
        // bigText joins summary and recommendation on separate lines and falls back to shortText
        // when both are absent.
        val shortText = problemClass + if (summary.isNullOrBlank()) "" else " — $summary"
        val bigText = listOfNotNull(
            summary,
            recommendation?.let { "Рекомендация: $it" }
        ).joinToString("\n")

        NotificationCompat.Builder(this, channelId).apply {
            setSmallIcon(android.R.drawable.ic_dialog_alert)
            setContentTitle(title)
            setContentText(shortText)
            setStyle(NotificationCompat.BigTextStyle().bigText(if (bigText.isNotBlank()) bigText else shortText))
            // auto-cancel
            setAutoCancel(true)
            // Tapping opens the incident; the approval action below builds its PendingIntent the
            // same way.
            setContentIntent(IncidentNotifications.createIncidentPendingIntent(this@PushService, incidentId, serverName))
            setCategory(NotificationCompat.CATEGORY_ALARM)
            // priority: high for crit/high, default for med, low otherwise
            priority = when (channelId) {
                "warpfleet_crit", "warpfleet_high" -> NotificationCompat.PRIORITY_HIGH
                "warpfleet_med" -> NotificationCompat.PRIORITY_DEFAULT
                else -> NotificationCompat.PRIORITY_LOW
            }
            setGroup("wf_incidents")
            // The public version is what a secure lock screen shows in place of this
            // notification's content.
            setPublicVersion(IncidentNotifications.buildIncidentNotification(this@PushService, channelId))

            if (requiresApproval) {
                // not ongoing
                setOngoing(false)
                addAction(
                    android.R.drawable.ic_dialog_alert, "Открыть",
                    IncidentNotifications.createIncidentPendingIntent(this@PushService, incidentId, serverName)
                )
            }
        }.let { notification ->
            NotificationManagerCompat.from(this).notify(
                IncidentNotifications.pendingIntentIds.computeIfAbsent(incidentId) {
                    // Each incident_id gets a notification id from the shared counter once and
                    // reuses it, so a repeat for the same incident replaces its earlier
                    // notification instead of stacking.
                    IncidentNotifications.pendingIntentIdCounter.incrementAndGet()
                }.toInt(),
                notification.build()
            )
        }
    }

    private fun startForegroundInternal(title: String, body: String) {
        val notification = buildServiceNotification(title, body)
        // Android 14 and later require the foreground service type to be passed here; data sync is
        // declared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                SERVICE_NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
        } else {
            startForeground(SERVICE_NOTIFICATION_ID, notification)
        }
    }

    /**
     * Reposts under the foreground notification's id, replacing its text in place.
     */
    fun updateNotification(title: String, body: String) {
        val notification = buildServiceNotification(title, body)
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(SERVICE_NOTIFICATION_ID, notification)
    }

    private fun buildServiceNotification(title: String, body: String): Notification {
        val intent = Intent(this, MainActivity::class.java).apply {
            // CLEAR_TOP brings an existing MainActivity forward instead of stacking a new one.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means every service notification shares one
        // PendingIntent, which is updated in place.
        val pending = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, "warpfleet_service").apply {
            // app drawable resource for the service icon
            setSmallIcon(R.drawable.ic_service)
            setContentTitle(title)
            setContentText(body)
            // ongoing
            setOngoing(true)
            // only alert once
            setOnlyAlertOnce(true)
            setShowWhen(false)
            setContentIntent(pending)
            // minimum priority
            priority = NotificationCompat.PRIORITY_MIN
            setCategory(NotificationCompat.CATEGORY_SERVICE)
        }.build()
    }

    /**
     * Called from the connection callbacks and from onDestroy; collectors of connectionStateFlow
     * see each new value.
     */
    fun publishState(state: ConnectionState) {
        _connectionState.value = state
    }

    companion object {
        private const val TAG = "HealingPushSvc"
        /**
         * A fixed id lets startForeground and updateNotification target the same notification.
         */
        private const val SERVICE_NOTIFICATION_ID = 9_001

        /**
         * Lives in the companion, so observers can collect it whether or not the service is
         * running; it starts as DISCONNECTED.
         */
        internal val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)

        val connectionStateFlow: StateFlow<ConnectionState> = _connectionState.asStateFlow()
    }
}
