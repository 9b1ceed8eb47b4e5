/*
 * Sets up a high-importance notification channel for server incidents, then enqueues AlertWorker
 * as named periodic background work. A null NotificationManager skips only the channel step, and
 * scheduling still goes ahead.
 */
package app.healing

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.util.Log
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.fennemex.android.AlertWorker
import java.util.concurrent.TimeUnit

object AlertScheduler {
    fun scheduleAlerts(context: Context) {
        val channelId = "healing_agent_incidents"
        val channel = NotificationChannel(
            channelId,
            "Инциденты серверов",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Уведомления о новых инцидентах на серверах"
        }
        
        val notificationManager = context.getSystemService(NotificationManager::class.java)
        notificationManager?.createNotificationChannel(channel)
        
        // The first run comes about a minute after scheduling, then every 15 minutes, the shortest
        // interval WorkManager allows.
        val alertRequest = PeriodicWorkRequestBuilder<AlertWorker>(15, TimeUnit.MINUTES)
            .setInitialDelay(1, TimeUnit.MINUTES)
            .build()
        
        // KEEP with a fixed name means repeat calls leave the scheduled request and its timing as
        // they are, instead of adding a second one.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "healing_agent_alerts",
            ExistingPeriodicWorkPolicy.KEEP,
            alertRequest
        )
        
        Log.d("AlertWorker", "Alert worker scheduled")
    }
}
