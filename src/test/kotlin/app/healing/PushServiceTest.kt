/*
 * Checks the push service's life with the bridge: connecting, waiting for setup, posting and
 * acknowledging incident frames, reconnecting, and dropping bad frames. startService stores the
 * token and remote URL and then starts PushService through a ServiceController kept in controller.
 * Tests poll the bridge's counters and PushService.connectionStateFlow with waitFor, which runs
 * the main looper between checks. Notifications are read back through the shadow
 * NotificationManager. tearDown closes any app screen before it destroys the service.
 */
package app.healing

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.fennemex.android.PushService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class PushServiceTest {
    private val context: Application get() = ApplicationProvider.getApplicationContext()
    @get:Rule val app = StandInBridgeRule()
    private val bridge get() = app.bridge
    /**
     * Held so tearDown can destroy the service a test started. It stays null when a test never
     * starts one.
     */
    private var controller: ServiceController<PushService>? = null

    @Before
    fun setUp() = shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    @After
    fun tearDown() {
        // The app goes first, so no state the service publishes while stopping reaches a composition.
        // The rule then stops the bridge.
        closeApp()
        controller?.destroy()
    }

    private fun startService(paired: Boolean = true): PushService {
        if (paired) {
            // Only the token and the remote URL are written here. With paired false neither is
            // stored, and the service starts unconfigured.
            SecureTokenStore.save(context, bridge.adminToken)
            context.getSharedPreferences("healing_bridge_prefs", Context.MODE_PRIVATE).edit()
                .putString("bridge_remote_url", bridge.url).commit()
        }
        // This runs onCreate and then onStartCommand with no flags and start id 1. The controller
        // is kept for tearDown before get() returns the service.
        return Robolectric.buildService(PushService::class.java).create().startCommand(0, 1)
            .also { controller = it }.get()
    }

    /**
     * Unlike Screen.waitFor, this has a fixed 6 s limit and only idles the main looper, with no
     * Compose layout, which is all a service needs. For example, a condition that holds on the
     * third pass returns after about 40 ms of sleep.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 6_000
        while (System.currentTimeMillis() < deadline) {
            // Idling first lets callbacks posted to the main looper from other threads run before
            // the condition is read.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    private val notificationManager get() = context.getSystemService(NotificationManager::class.java)!!

    /**
     * This holds every notification still posted, including the foreground one.
     */
    private fun notifications(): List<Notification> = shadowOf(notificationManager).allNotifications

    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun connectsWithTheTokenAndDeviceHeadersAndThePillShowsIt() {
        pairWith(bridge)
        val service = startService()
        // The foreground notification exists as soon as the service starts, before any socket
        // opens.
        assertEquals("WarpFleet активен", shadowOf(service).lastForegroundNotification.title())

        waitFor("the socket to open") { PushService.connectionStateFlow.value == ConnectionState.CONNECTED }
        // The freshly launched app's pill shows the connected state the service has already
        // published.
        launchApp().waitForText("На связи")
        assertTrue(bridge.requests.any { it.startsWith("GET /api/mobile/stream") })
        // single() proves there was exactly one handshake. Its headers carry the bearer token, the
        // device id from getOrCreateDeviceId, the platform and the app version.
        val headers = bridge.handshakes.single()
        assertEquals("Bearer ${bridge.adminToken}", headers["Authorization"])
        assertEquals(getOrCreateDeviceId(context), headers["X-Device-ID"])
        assertEquals("android", headers["X-Platform"])
        assertEquals("1.0", headers["X-App-Version"])
    }

    @Test
    fun withoutATokenTheServiceWaitsForSetup() {
        startService(paired = false)
        // Without a token the only notification posted asks for setup, and no handshake ever
        // reaches the bridge.
        val last = notifications().single()
        assertEquals("WarpFleet ждёт настройки", last.title())
        assertEquals("Введите токен и адрес моста", last.text())
        assertTrue(bridge.handshakes.isEmpty())
    }

    @Test
    fun anIncidentNotifiesOnceOnItsSeverityChannelAndEveryDeliveryIsAcked() {
        startService()
        // The wait is on the bridge's side of the socket, so the pushed frame has an open socket
        // to go out on.
        waitFor("the socket") { bridge.openSockets == 1 }
        val incident = JSONObject().put("incident_id", "inc-push-1").put("problem_class", "disk_full")
            .put("summary", "90% full").put("severity", "critical")
        // pushIncident returns the event id the frame carried, and the app's ack is matched on
        // that id.
        val eventId = bridge.pushIncident("web-01", incident)
        waitFor("the ack") { eventId in bridge.acks }
        val posted = notifications().filter { it.text() == "disk_full — 90% full" }
        // Exactly one notification has this text. Critical severity selects the warpfleet_crit
        // channel, and the title ends with the server name.
        assertEquals(1, posted.size)
        assertEquals("warpfleet_crit", posted[0].channelId)
        assertEquals("\ud83d\udd25 web-01", posted[0].title())

        // The same incident is pushed again after all notifications are cleared. It is acked a
        // second time under the same event id, but nothing new is posted.
        notificationManager.cancelAll()
        bridge.pushIncident("web-01", incident)
        waitFor("the second ack") { bridge.acks.count { it == eventId } == 2 }
        assertTrue(notifications().isEmpty())
    }

    @Test
    fun reconnectsWithBackoffWhenTheBridgeDropsTheSocket() {
        startService()
        waitFor("the first connection") { PushService.connectionStateFlow.value == ConnectionState.CONNECTED }
        // The drop is timed so the reconnect can be measured from it.
        val dropped = System.currentTimeMillis()
        bridge.dropSockets()
        waitFor("the reconnect") { bridge.handshakes.size == 2 && bridge.openSockets == 1 }
        // The second handshake must come at least 900 ms after the drop: a first backoff step of 1
        // s, less 100 ms of slack.
        assertTrue("first backoff step is 1 s", System.currentTimeMillis() - dropped >= 900)
        waitFor("the connected state") { PushService.connectionStateFlow.value == ConnectionState.CONNECTED }
    }

    @Test
    fun malformedFramesAndFramesWithoutEventIdAreDropped() {
        val service = startService()
        waitFor("the socket") { bridge.openSockets == 1 }
        // A good frame is sent first, so the counts taken below come from a socket known to work.
        val eventId = bridge.pushIncident("db-01", JSONObject().put("problem_class", "oom"))
        waitFor("the ack") { eventId in bridge.acks }
        val posted = notifications().size
        val acked = bridge.acks.size

        // Both frames go straight to the service's callbacks. One is not JSON, and the other is a
        // well-formed incident with no event id. Neither may post a notification or send an ack.
        service.pushCallbacks.onInboundText("{not json")
        service.pushCallbacks.onInboundText("""{"type":"incident","body":{"incident_id":"inc-x"}}""")
        // Nothing signals that a frame was dropped, so the test waits a fixed 300 ms before it
        // compares the counts.
        Thread.sleep(300)
        assertEquals(posted, notifications().size)
        assertEquals(acked, bridge.acks.size)
    }
}
