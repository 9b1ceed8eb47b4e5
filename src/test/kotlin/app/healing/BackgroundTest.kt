package app.healing

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.fennemex.android.AlertWorker
import com.fennemex.android.MainActivity
import com.fennemex.android.PushService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The alert worker, boot start and notification tap, each as the system would drive it. */
@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    /**
     * A getter rather than a stored value, so every use reads the application of the test now
     * running.
     */
    private val context: Application get() = ApplicationProvider.getApplicationContext()
    @get:Rule val app = StandInBridgeRule()
    private val bridge get() = app.bridge

    /**
     * Notifications are posted only once POST_NOTIFICATIONS is granted, so without this grant the
     * alert test would see nothing.
     */
    @Before
    fun setUp() = shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)


    private fun notifications(): List<Notification> =
        shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun alertWorkerIsScheduledUniquelyAndNotifiesNewUnresolvedIncidentsOnce() {
        pairWith(bridge)
        // Scheduling goes through unique work named healing_agent_alerts, so exactly one WorkInfo
        // under that name is expected.
        AlertScheduler.scheduleAlerts(context)
        assertEquals(1, WorkManager.getInstance(context).getWorkInfosForUniqueWork("healing_agent_alerts").get().size)

        val worker = TestListenableWorkerBuilder<AlertWorker>(context).build()
        // doWork is a suspend function, so runBlocking runs it to completion on the test thread
        // before the asserts.
        runBlocking { worker.doWork() }
        assertTrue(bridge.requests.contains("GET /api/servers"))
        // fleet.json has six incidents, one of them resolved.
        val summary = notifications().single()
        assertEquals("5 новых инцидентов", summary.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // Clearing first means any notification seen after the second run is new. The second run
        // still fetches the fleet, making two GETs in total, but posts nothing, so incidents
        // already reported are remembered between runs.
        context.getSystemService(NotificationManager::class.java)!!.cancelAll()
        runBlocking { worker.doWork() }
        assertEquals(2, bridge.requests.count { it == "GET /api/servers" })
        assertTrue(notifications().isEmpty())
    }

    @Test
    fun bootWithAStoredTokenStartsThePushService() {
        SecureTokenStore.save(context, bridge.adminToken)
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // The broadcast is delivered on the main looper, and idling it runs the receiver before
        // the started service is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PushService::class.java.name, shadowOf(context).nextStartedService?.component?.className)
    }

    @Test
    fun quickBootWithoutATokenStartsNothing() {
        // With no token saved, this boot action must start no service at all.
        context.sendBroadcast(Intent("android.intent.action.QUICKBOOT_POWERON"))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(context).nextStartedService)
    }

    @Test
    fun tappingAnIncidentNotificationOpensMainActivityOnThatIncident() {
        pairWith(bridge)
        // Calling send() on the PendingIntent starts the activity through the shadow, so
        // nextStartedActivity returns that launch intent.
        IncidentNotifications.createIncidentPendingIntent(context, "inc-web01-disk", "web-01").send()
        val intent = shadowOf(context).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        // The deep link selects the server and opens the incident once the server is loaded.
        launchApp(intent).waitForText("Rotate nginx logs and clean the apt cache.")
        closeApp()
    }
}
