/*
 * Polls the bridge for incidents in a background WorkManager job and posts notifications for
 * incidents that the previous run had not seen. doWork stops early if there is no stored token,
 * the session is flagged as rejected, or no usable URL is configured. Otherwise it revives
 * PushService and calls fetchIncidents, which parses the server list into AlertIncident values.
 * The ids from each non-empty fetch are saved to SharedPreferences and become the known set for
 * the next run. Matching incidents go to showNotifications, which posts either one detailed
 * notification or one group summary.
 */
package com.fennemex.android

import android.app.PendingIntent
import android.content.Context
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.healing.AlertIncident
import app.healing.AuthRejectedFlow
import app.healing.CallbackDispatcher
import app.healing.Incident
import app.healing.IncidentNotifications
import app.healing.IncidentStatus
import app.healing.PushServiceControl
import app.healing.SecureTokenStore
import app.healing.getOrCreateDeviceId
import app.healing.normalizeBaseUrl
import app.healing.sanitizeBridgeUrl
import app.healing.markPullSeen
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class AlertWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    companion object {
        private const val TAG = "AlertWorker"
        private const val WORK_NAME = "healing_agent_alerts"
        private const val PREFS_NAME = "healing_alert_prefs"
        private const val KEY_LAST_INCIDENT_IDS = "last_incident_ids"
        /**
         * Both the single and the summary path post under this one id, so each run's notification
         * replaces the previous one instead of stacking.
         */
        private const val NOTIFICATION_ID_BASE = 9000
        private const val CHANNEL_ID = "healing_agent_incidents"

        /** An incident to notify: unknown at the last check and still unresolved. */
        @JvmStatic
        fun isNewIncident(knownIds: Set<String>, incident: Incident): Boolean =
            incident.id !in knownIds && IncidentStatus.isUnresolved(incident.status)

        /** Whether the incident's pull event is seen for the first time (marks it seen). */
        @JvmStatic
        fun hasPendingPull(worker: AlertWorker, incident: Incident): Boolean =
            markPullSeen(worker.applicationContext, "pull-${incident.id}")
    }

    override suspend fun doWork(): Result {
        val bridgePrefs = applicationContext.getSharedPreferences("healing_bridge_prefs", Context.MODE_PRIVATE)
        val token = SecureTokenStore.getBridgeToken(applicationContext)
        // Every exit from doWork returns success, including after a caught exception, so
        // WorkManager never treats a run as failed or retries it.
        if (token.isBlank()) return Result.success()

        // Skip polling while the session is marked as rejected.
        if (AuthRejectedFlow.authRejected.value) {
            Log.w(TAG, "session rejected — skipping alert poll until re-pair")
            return Result.success()
        }
        // Start PushService again in case it is no longer running.
        try {
            // Wrapped in a Throwable catch so that a failure to start the service does not stop
            // the alert poll.
            PushServiceControl.startPushService(applicationContext)
        } catch (e: Throwable) {
            Log.w(TAG, "PushService revive failed: ${e.message}")
        }

        val url = bridgePrefs.getString("bridge_remote_url", "") ?: ""
        if (url.isBlank()) return Result.success()

        val baseUrl = normalizeBaseUrl(url)
        // A URL that sanitizeBridgeUrl rejects (returns null) skips polling without logging.
        if (sanitizeBridgeUrl(baseUrl) == null) return Result.success()

        try {
            val incidents = fetchIncidents(baseUrl, token)
            // fetchIncidents also returns an empty list on 401, on other non-200 codes and when
            // the servers array is missing. Returning here leaves the stored known ids untouched,
            // so a failed fetch does not make every incident look new on the next run.
            if (incidents.isEmpty()) return Result.success()

            val alertPrefs = applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // Holds the ids saved by the last non-empty fetch; it is empty on the first run.
            val knownIds = alertPrefs.getStringSet(KEY_LAST_INCIDENT_IDS, emptySet()) ?: emptySet()

            // Only show genuinely NEW incidents
            // (AlertWorker.isNewIncident), then only those whose pull event is new (hasPendingPull).
            val isNew = CallbackDispatcher(0, knownIds)
            val isPulled = CallbackDispatcher(1, this@AlertWorker)
            // Sequence filters run element by element, so the second check is evaluated only for
            // incidents that passed the first. Any side effect of the second check, such as
            // hasPendingPull marking a pull as seen, therefore happens only for those incidents.
            val newIncidents = incidents.asSequence()
                .filter { isNew(it) as Boolean }
                .filter { isPulled(it) as Boolean }
                .toList()
            if (newIncidents.isNotEmpty()) {
                showNotifications(newIncidents)
            }

            // Replaces the old set with exactly this fetch's ids. Example: known {a,b} and fetched
            // [b,c] makes only c a candidate, and the stored set becomes {b,c}. An id that
            // disappears and later returns counts as new again. commit() writes synchronously
            // before the worker returns.
            alertPrefs.edit()
                .putStringSet(KEY_LAST_INCIDENT_IDS, incidents.map { it.id }.toSet())
                .commit()
        } catch (e: Exception) {
            Log.w(TAG, "Alert check failed", e)
        }

        return Result.success()
    }

    private fun getDeviceId(): String {
        return getOrCreateDeviceId(applicationContext)
    }

    /**
     * Sends a GET to /api/servers with the bearer token and device id headers, using a 10 s
     * connect and 15 s read timeout. It flattens servers[].incidents[] into one list, tagging each
     * incident with its server's name.
     */
    private fun fetchIncidents(baseUrl: String, token: String): List<AlertIncident> {
        val apiUrl = "$baseUrl/api/servers"
        val conn = (URL(apiUrl).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10000
            readTimeout = 15000
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("X-Device-ID", getDeviceId())
        }

        try {
            val code = conn.responseCode
            // A 401 flags the session through AuthRejectedFlow. Any other non-200 code just
            // returns empty without flagging.
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                AuthRejectedFlow.markUnauthorized("alert-worker")
                Log.w(TAG, "bridge refused our token — alert polling paused until re-pair")
                return emptyList()
            }
            if (code != HttpURLConnection.HTTP_OK) return emptyList()
            val body = conn.inputStream.bufferedReader().readText()
            val json = JSONObject(body)
            val servers = json.optJSONArray("servers") ?: return emptyList()

            val result = mutableListOf<AlertIncident>()
            for (i in 0 until servers.length()) {
                // Entries that are not objects, and servers without an incidents array, are
                // skipped without error.
                val server = servers.optJSONObject(i) ?: continue
                val serverName = server.optString("name", "")
                val incidents = server.optJSONArray("incidents") ?: continue
                for (j in 0 until incidents.length()) {
                    val inc = incidents.optJSONObject(j) ?: continue
                    result.add(
                        AlertIncident(
                            id = inc.optString("incident_id", "inc_${i}_${j}"),
                            serverName = serverName,
                            problemClass = inc.optString("problem_class", "Инцидент"),
                            severity = inc.optString("severity", ""),
                            status = inc.optString("status", ""),
                            summary = inc.optString("summary", ""),
                        ),
                    )
                }
            }
            return result
        } finally {
            // Runs on every return path and also when parsing throws; those exceptions propagate
            // to the catch in doWork.
            conn.disconnect()
        }
    }

    // ── Notification Display ─────────────────────────────────────────────────

    private fun launchIntent(): PendingIntent {
        // Passes no incident or server because the summary notification that uses it covers
        // several incidents.
        return IncidentNotifications.createIncidentPendingIntent(applicationContext, null, null)
    }

    private fun buildIncidentNotification(incident: AlertIncident): NotificationCompat.Builder {
        // Matched by case-insensitive substring. Both markers give the same warning icon, and any
        // other text, including an empty severity, gets the info icon.
        val severityIcon = when {
            incident.severity.contains("крит", ignoreCase = true) -> "⚠️"
            incident.severity.contains("высок", ignoreCase = true) -> "⚠️"
            else -> "ℹ️"
        }

        return NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle("$severityIcon ${incident.serverName}")
            .setContentText(incident.problemClass)
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText("${incident.problemClass}\n${incident.summary}".trim()),
            )
            .setAutoCancel(true)
            .setContentIntent(IncidentNotifications.createIncidentPendingIntent(
                applicationContext, incident.id, incident.serverName,
            ))
            .setGroup("healing_incidents")
            .setPublicVersion(IncidentNotifications.buildIncidentNotification(applicationContext, CHANNEL_ID))
    }

    private fun showNotifications(incidents: List<AlertIncident>) {
        // Android 13+: POST_NOTIFICATIONS is a runtime permission; without the grant
        // nothing is shown.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU &&
            androidx.core.content.ContextCompat.checkSelfPermission(
                applicationContext, android.Manifest.permission.POST_NOTIFICATIONS,
            ) != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            // Returns silently, yet doWork still saves these ids as known, so they will not be
            // notified later even once permission is granted.
            return
        }
        val nm = androidx.core.app.NotificationManagerCompat.from(applicationContext)
        if (incidents.size == 1) {
            nm.notify(NOTIFICATION_ID_BASE, buildIncidentNotification(incidents.first()).build())
        } else {
            // With several incidents only the group summary is posted. Example: 7 incidents give 5
            // inbox lines plus summary text for the remaining 2.
            val summary = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle("WarpFleet")
                .setContentText("${incidents.size} новых инцидентов")
                .setStyle(
                    NotificationCompat.InboxStyle().also { inbox ->
                        incidents.take(5).forEach { inc ->
                            inbox.addLine("${inc.serverName}: ${inc.problemClass}")
                        }
                        if (incidents.size > 5) inbox.setSummaryText("и ещё ${incidents.size - 5}")
                    },
                )
                .setAutoCancel(true)
                .setContentIntent(launchIntent())
                .setGroup("healing_incidents")
                .setGroupSummary(true)
                .setPublicVersion(IncidentNotifications.buildIncidentNotification(applicationContext, CHANNEL_ID))

            nm.notify(NOTIFICATION_ID_BASE, summary.build())
        }
    }

}
