/*
 * Builds the tap targets and the lock-screen notification for incident alerts. Each incident id
 * gets a stable request code from a shared map and counter, so its PendingIntent is updated rather
 * than mixed up with another incident's. Intents without an id all share code 0.
 */
package app.healing

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.fennemex.android.MainActivity
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** Intents and ids shared by the push service's and the alert worker's incident notifications. */
object IncidentNotifications {
    /** One number per incident id, given on first use: its intent's request code and its notification id. */
    val pendingIntentIds = ConcurrentHashMap<String, Int>()
    /**
     * Starts at 0 and is incremented before use, so incident codes begin at 1 and never take 0.
     */
    val pendingIntentIdCounter = AtomicInteger(0)

    /**
     * Opens MainActivity on the incident's screen. Without an incident id it opens the app on
     * request code 0, which all such intents share.
     */
    fun createIncidentPendingIntent(context: Context, incidentId: String?, serverName: String?): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            if (!incidentId.isNullOrBlank()) putExtra(MainActivity.EXTRA_INCIDENT_ID, incidentId)
            if (!serverName.isNullOrBlank()) putExtra(MainActivity.EXTRA_SERVER_NAME, serverName)
        }
        val requestCode = if (incidentId.isNullOrBlank()) 0 else {
            // computeIfAbsent gives each id exactly one code even when threads race, and codes are
            // never removed.
            pendingIntentIds.computeIfAbsent(incidentId) { pendingIntentIdCounter.incrementAndGet() }
        }
        // FLAG_UPDATE_CURRENT replaces the extras of an existing intent with the same code, so the
        // latest server name is delivered.
        return PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /** The lock-screen version of an incident notification: it names no server and no problem. */
    fun buildIncidentNotification(context: Context, channelId: String): Notification =
        NotificationCompat.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle("WarpFleet")
            .setContentText("Новый инцидент")
            .build()
}
