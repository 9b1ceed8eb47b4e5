package app.healing

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DashboardTest {
    @get:Rule val app = StandInBridgeRule()
    private val bridge get() = app.bridge
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    private fun start(): Screen = launchApp()

    @Test
    fun overviewListsTheFleetFromTheBridge() {
        pairWith(bridge)
        val screen = start()
        // The latest incident's card names web-01 before the fleet's cards are drawn.
        screen.waitForText("группа: prod")
        assertTrue(screen.has("web-01"))
        assertTrue(screen.has("db-01"))
        assertTrue(screen.has("CRITICAL"))
        assertTrue(screen.has("Обновления"))
        assertTrue(screen.has("LIVE"))
        // startsWith also matches requests that carry query strings. The refresh is proven by the
        // count rising above this baseline rather than by an exact number, since polling may add
        // requests.
        val asked = bridge.requests.count { it.startsWith("GET /api/servers") }
        screen.click("Обновить")
        screen.waitFor("a refetch") { bridge.requests.count { it.startsWith("GET /api/servers") } > asked }
    }

    @Test
    fun aRefusedTokenShowsTheRepairPanelUntilAFreshTokenIsGiven() {
        // Pairing with a token the bridge refuses brings up the repair panel. Typing a good token
        // must then load the fleet and also clear AuthRejectedFlow.
        pairWith(bridge, "wrong-token")
        val screen = start()
        screen.waitForText("Мост отклонил сохранённый токен")
        screen.type("Token", bridge.adminToken)
        screen.click("Подключиться")
        screen.waitForText("web-01")
        assertFalse(AuthRejectedFlow.authRejected.value)
    }

    @Test
    fun aDeadFirstUrlFallsThroughToTheNextAndIsRemembered() {
        val local = bridge.url.replace("bridge.test", "localhost")
        pairWith(bridge)
        // bridge_url holds a comma-separated list that is tried in order. The dead host comes
        // first, so seeing web-01 proves the localhost entry was used, and last_good_base_url must
        // then remember it.
        context.getSharedPreferences("healing_bridge_prefs", Context.MODE_PRIVATE).edit()
            .putString("bridge_url", "https://dead.test:9, $local").putString("bridge_remote_url", "https://dead.test:9")
            .putString("bridge_local_url", local).commit()
        val screen = start()
        screen.waitForText("web-01")
        assertTrue(screen.has("(fallback)"))
        assertEquals(local, context.getSharedPreferences("healing_bridge_cache", Context.MODE_PRIVATE).getString("last_good_base_url", ""))
    }

    @Test
    fun theCachedOverviewShowsAsWarmWhenTheBridgeIsGone() {
        pairWith(bridge)
        start().waitForText("web-01")
        // Clearing the in-memory overview forces the second launch to read the persisted cache.
        // With the bridge shut down, that cache is shown marked WARM.
        HealingBridge.overview = null
        bridge.shutdown()
        val screen = start()
        screen.waitForText("WARM")
        assertTrue(screen.has("web-01"))
    }

    @Test
    fun theDashboardRefreshesOnItsOwnPoll() {
        pairWith(bridge)
        val screen = start()
        screen.waitForText("k8s-node-1")
        bridge.pushIncident("k8s-node-1", JSONObject().put("problem_class", "kubelet_down").put("summary", "kubelet stopped"))
        // The 40 000 ms timeout leaves room for more than two 15 s poll cycles before the pushed
        // incident must appear.
        screen.waitFor("the 15 s poll", 40_000) { has("kubelet stopped") }
    }

    @Test
    fun adminPartsShowOnlyForAnAdminToken() {
        // A viewer token must hide the updates section that the admin overview test expects to
        // see.
        pairWith(bridge, bridge.viewerToken)
        val viewer = start()
        viewer.waitForText("web-01")
        assertFalse(viewer.has("Обновления"))
    }
}
