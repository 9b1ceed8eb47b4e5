/*
 * Hosts the app's Compose content and routes incident deep links, taken from the launch intent and
 * later intents, into it. On creation it gives the bridge the application context, schedules
 * alerts, and starts the push service only for a paired device. Started and stopped callbacks keep
 * a process-wide count that sets the app's foreground flag. The companion carries the single
 * JSON-over-HTTP call used elsewhere, which needs that context for its device header. It also
 * carries a helper that drops the cached overview when the token changes.
 */
package com.fennemex.android

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.compose.setContent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.fragment.app.FragmentActivity
import app.healing.AlertScheduler
import app.healing.AppForegroundState
import app.healing.AuthRejectedFlow
import app.healing.BridgeStateException
import app.healing.HealingBridge
import app.healing.HealingBridgeContent
import app.healing.IncidentDeepLink
import app.healing.PushServiceControl
import app.healing.SecureTokenStore
import app.healing.getOrCreateDeviceId
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class MainActivity : FragmentActivity() {
    /** A dialog the screen shows over everything; null when none. */
    @JvmField
    val dialogState: MutableState<Any?> = mutableStateOf(null)

    /**
     * The pending deep link is read by the content, which clears it through its callback, so each
     * link is handled once.
     */
    private val launchTarget = mutableStateOf<IncidentDeepLink?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // instanceCount counts live activities in the process: raised here and lowered in
        // onDestroy.
        instanceCount++
        HealingBridge.appContext = applicationContext
        AlertScheduler.scheduleAlerts(this)
        // Only a paired device (one with a stored token) keeps the push socket open.
        if (SecureTokenStore.getBridgeToken(this).isNotBlank()) PushServiceControl.startPushService(this)
        // Holding the link in Compose state makes the content recompose when onNewIntent replaces
        // it.
        launchTarget.value = deepLinkOf(intent)
        setContent {
            HealingBridgeContent(launchTarget.value) { launchTarget.value = null }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only an intent with a link replaces the target, so an intent without these extras leaves
        // a pending link in place.
        deepLinkOf(intent)?.let { launchTarget.value = it }
    }

    override fun onStart() {
        super.onStart()
        // The counter lives in the companion and is shared by every instance. For example, two
        // instances start, giving 2, and one stops, giving 1, so the app stays in the foreground.
        AppForegroundState.mutableForeground.value = ++startedCount > 0
    }

    override fun onStop() {
        // The count drops before super.onStop, so the flag is false as soon as the last started
        // instance stops.
        AppForegroundState.mutableForeground.value = --startedCount > 0
        super.onStop()
    }

    override fun onDestroy() {
        instanceCount--
        super.onDestroy()
    }

    private fun deepLinkOf(intent: Intent?): IncidentDeepLink? {
        val incidentId = intent?.getStringExtra(EXTRA_INCIDENT_ID).orEmpty()
        val serverName = intent?.getStringExtra(EXTRA_SERVER_NAME).orEmpty()
        // Either extra alone is enough, and a missing one becomes an empty string in the link.
        return if (incidentId.isBlank() && serverName.isBlank()) null else IncidentDeepLink(serverName, incidentId)
    }

    companion object {
        private const val TAG = "MainActivity"
        const val EXTRA_INCIDENT_ID = "incident_id"
        const val EXTRA_SERVER_NAME = "server_name"

        @JvmField
        var instanceCount = 0

        /** Started instances: the app is in the foreground while any is. */
        private var startedCount = 0

        /**
         * The app's one HTTP call: a JSON request with the bearer token and this device's id.
         * 401 marks the session rejected and throws BridgeStateException; any other status outside
         * 2xx throws an IllegalStateException naming the code, by which pollers back off on 429 and 503.
         */
        @JvmStatic
        fun requestJson(url: String, token: String, method: String, body: String?, connectMs: Int, readMs: Int): JSONObject {
            // The cast holds for http and https URLs, whose connections are HttpURLConnection.
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = method
                connection.connectTimeout = connectMs
                connection.readTimeout = readMs
                connection.setRequestProperty("Authorization", "Bearer $token")
                connection.setRequestProperty("Accept", "application/json")
                // Before onCreate has stored a context, requests go out without the device id
                // header.
                HealingBridge.appContext?.let { connection.setRequestProperty("X-Device-ID", getOrCreateDeviceId(it)) }
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // A null body means no output stream is opened, so GET requests send no body
                    // and no Content-Type.
                    connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
                // Reading responseCode sends the request and waits for the status, bounded by the
                // two timeouts.
                val code = connection.responseCode
                if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // A 401 is handled before any body is read, and AuthRejectedFlow is told which
                    // URL was refused.
                    AuthRejectedFlow.markUnauthorized(url)
                    throw BridgeStateException("HTTP 401: bridge refused this token")
                }
                // Non-2xx replies are read from the error stream, which can be null, and then the
                // text is empty.
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                // Only the first 200 characters of an error body go into the message, so callers
                // can parse the code from its "HTTP n:" prefix.
                if (code !in 200..299) throw IllegalStateException("HTTP $code: ${text.take(200)}")
                // An empty 2xx body yields an empty object, while a non-JSON body makes JSONObject
                // throw.
                return if (text.isBlank()) JSONObject() else JSONObject(text)
            } finally {
                // disconnect runs on every path, including the throws above.
                connection.disconnect()
            }
        }

        /** Drops what was cached for the previous token: the stored overview. */
        @JvmStatic
        fun clearAuthCache(context: Context?, tag: String) {
            // A null context skips the removal, but the log line is still written. apply writes
            // the preferences asynchronously.
            context?.getSharedPreferences("healing_bridge_cache", Context.MODE_PRIVATE)?.edit()
                ?.remove("overview_json")?.remove("overview_fetched_at")?.remove("overview")?.apply()
            Log.i(TAG, "auth cache cleared by $tag")
        }
    }
}
