package app.healing

import android.util.Log
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * OkHttp WebSocket client for server → client push delivery.
 *
 * Connects to `/api/mobile/stream` on the configured base URL and sends:
 *   Authorization: Bearer <token>
 *   X-Device-ID:    <device id>
 *   X-Platform:     android
 *   X-App-Version:  <app version>
 *
 * Reconnect strategy: backoff 1s→2s→4s→8s→30s cap.
 */
internal class PushSocketClient(
    private val baseUrl: String,
    private val bearerToken: String,
    private val deviceId: String,
    private val appVersion: String,
    internal val callbacks: ConnectionStatePublisher,
) {
    /**
     * A read timeout of 0 means no read timeout, so a quiet stream stays open. The 30s pings keep
     * the connection alive.
     */
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .pingInterval(30, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    // Shared mutable state. Socket ref is guarded by [socketLock].
    @Volatile internal var webSocket: WebSocket? = null

    /**
     * stop() sets this and nothing here clears it, so after stop() connect() and
     * scheduleReconnect() return early.
     */
    @Volatile internal var stopped: Boolean = false

    // Background thread that sleeps to implement reconnect backoff.
    @Volatile private var reconnectThread: Thread? = null

    internal val running = AtomicBoolean(false)

    /**
     * Only incremented here. It sets the backoff step in scheduleReconnect().
     */
    internal val attemptCount = AtomicInteger(0)

    // Dedup lock: only ONE reconnect may be pending at any instant.
    internal val reconnectScheduled = AtomicBoolean(false)

    @Volatile internal var lastStatus: String = ""

    private val socketLock = Any()

    private val socketListener: WebSocketListener = PushSocketListener(this)

    companion object {
        private const val TAG = "HealingPushWS"
    }

    internal fun scheduleReconnect() {
        if (!running.get() || stopped) return
        // CAS gate: only transition false→true once. Whoever loses the CAS
        // simply drops out — the thread that won already has a sleeping
        // backoff in flight and will call connect().
        if (!reconnectScheduled.compareAndSet(false, true)) {
            Log.i(TAG, "reconnect already scheduled, dedup")
            return
        }
        // Delay by attempt: 1→1s, 2→2s, 3→4s, 4→8s, 5 and later→30s.
        val attempt = attemptCount.incrementAndGet()
        val delay = when {
            attempt <= 1 -> 1L
            attempt == 2 -> 2L
            attempt == 3 -> 4L
            attempt == 4 -> 8L
            else -> 30L
        }
        Log.i(TAG, "reconnect in ${delay}s (attempt $attempt)")
        val t = Thread {
            // stop() interrupts the sleep, so the thread exits without clearing the gate or
            // connecting.
            try { Thread.sleep(delay * 1000) } catch (_: InterruptedException) { return@Thread }
            // The gate is cleared before connect() so that a failure of this new attempt can
            // schedule the next one.
            reconnectScheduled.set(false)
            connect()
        }
        t.name = "wf-push-reconnect"
        // As a daemon thread, a pending backoff never keeps the process alive.
        t.isDaemon = true
        reconnectThread = t
        t.start()
    }

    /** Builds the stream URL from the base URL, or null if the base URL is unusable. */
    private fun resolveBaseUrl(normalized: String): String? {
        if (normalized.isEmpty()) return null
        val withScheme = if (normalized.contains("://")) normalized else "https://$normalized"
        val url = withScheme.toHttpUrlOrNull() ?: return null
        // Only scheme, host and port are accepted. A lone "/" gives an empty segment, and the
        // trailing slash is already trimmed.
        if (url.encodedUsername.isNotEmpty() || url.encodedPassword.isNotEmpty() ||
            url.encodedPathSegments.any { it.isNotEmpty() } ||
            url.encodedQuery != null || url.encodedFragment != null
        ) {
            Log.w(TAG, "rejected base URL: contains userinfo/path/query/fragment")
            return null
        }
        val scheme = url.scheme
        // Plain http is refused, so the stream only goes out over wss.
        if (scheme == "http") {
            Log.w(TAG, "rejected base URL: cleartext ws outside debug loopback")
            return null
        }
        val wsScheme = when (scheme) {
            "https" -> "wss"
            "http" -> "ws"
            else -> {
                Log.w(TAG, "rejected base URL: unsupported scheme $scheme")
                return null
            }
        }
        val portSuffix = if (url.port != HttpUrl.defaultPort(scheme)) ":${url.port}" else ""
        return "$wsScheme://${url.host}$portSuffix/api/mobile/stream"
    }

    fun connect() {
        if (!running.get() || stopped) return
        val normalized = baseUrl.trim().trimEnd('/')
        val wsUrl = resolveBaseUrl(normalized)
        if (wsUrl == null) {
            Log.w(TAG, "no base url configured — push disabled until reconfigure")
            // Clearing running stops further reconnect scheduling until running is set again.
            running.set(false)
            return
        }
        val request = Request.Builder()
            .url(wsUrl)
            .header("Authorization", "Bearer $bearerToken")
            .header("X-Device-ID", deviceId)
            .header("X-Platform", "android")
            .header("X-App-Version", appVersion)
            .build()
        // Skip the notification update when the service is already destroyed.
        val svc = callbacks.service
        if (!svc.destroyed) {
            svc.lastState = "connecting"
            svc.updateNotification(
                "WarpFleet подключается",
                "Соединение с мостом",
            )
            svc.publishState(ConnectionState.CONNECTING)
        }
        Log.i(TAG, "connecting → $wsUrl (attempt ${attemptCount.get()})")
        val ws = httpClient.newWebSocket(request, socketListener)
        // The socket is created outside the lock, so stop() may have run in between. The state is
        // checked again and the new socket is dropped.
        synchronized(socketLock) {
            if (!running.get() || stopped) {
                ws.cancel()
                return
            }
            // Any earlier socket is cancelled so that only one stays open.
            webSocket?.cancel()
            webSocket = ws
        }
    }

    fun stop() {
        // The flags are set before the interrupt so the woken thread and later callbacks see the
        // stop.
        stopped = true
        running.set(false)
        reconnectThread?.interrupt()
        reconnectThread = null
        synchronized(socketLock) {
            webSocket?.close(1000, "stopped_by_client")
            webSocket = null
        }
        // Release the dispatcher threads and pooled connections.
        try {
            // Shutting down the executor leaves this client unusable, so a stopped instance cannot
            // connect again.
            httpClient.dispatcher.executorService.shutdown()
            httpClient.connectionPool.evictAll()
        } catch (t: Throwable) {
            Log.w(TAG, "OkHttp shutdown threw: ${t.message}")
        }
    }

}
