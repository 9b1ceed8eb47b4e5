package app.healing

import android.Manifest
import android.app.Application
import android.content.Context
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.CameraStandIn
import stubs.ShadowImageAnalysis

/** The signed-in bridge settings: switching bridge by QR code, disconnecting, the battery hint. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowImageAnalysis::class])
class BridgeSettingsTest {
    @get:Rule val app = StandInBridgeRule()
    private val bridge get() = app.bridge
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        CameraStandIn.install()
        shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA)
        pairWith(bridge)
    }

    /**
     * The settings entry can only be clicked once the dashboard has loaded, so every settings test
     * starts here.
     */
    private fun openSettings(): Screen = launchApp().also {
        // The incident list names web-01 before the fleet's cards are in; wait for its own card.
        it.waitFor("web-01's card") { texts().contains("web-01") }
        it.click("Настройки моста")
    }

    @Test
    fun aScanOnTheDashboardSwitchesBridgeOnlyOnConfirm() {
        val screen = openSettings()
        // This is the JSON a pairing code carries. It holds the same bridge URL but the viewer
        // token, so a confirmed switch shows up as a change of stored token.
        val code = """{"url": "${bridge.url}", "token": "${bridge.viewerToken}"}"""
        screen.click("QR-код")
        CameraStandIn.showQrCode(code, screen::idle)
        screen.waitForText("Сменить подключение?")
        screen.click("Отмена")
        // Cancelling must leave in place the admin token stored by setUp.
        assertEquals(bridge.adminToken, SecureTokenStore.getBridgeToken(context))

        screen.click("QR-код")
        CameraStandIn.showQrCode(code, screen::idle)
        screen.waitForText("Сменить подключение?")
        screen.click("Подключить")
        assertEquals(bridge.viewerToken, SecureTokenStore.getBridgeToken(context))
    }

    @Test
    fun disconnectForgetsTheBridgeStopsBackgroundWorkAndReturnsToSetup() {
        val screen = openSettings()
        screen.click("Отключиться")
        screen.waitForText("Сканировать QR-код")
        // The store returns an empty string once the token is cleared. The remote URL is checked
        // with "" as the default, so a removed key also passes.
        assertEquals("", SecureTokenStore.getBridgeToken(context))
        val prefs = context.getSharedPreferences("healing_bridge_prefs", Context.MODE_PRIVATE)
        assertEquals("", prefs.getString("bridge_remote_url", ""))
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("healing_agent_alerts").get()
        // isNotEmpty is needed because all() is true on an empty list, which would pass even if
        // the work had never been scheduled.
        assertTrue(work.isNotEmpty() && work.all { it.state == WorkInfo.State.CANCELLED })
        // Disconnecting must also stop the push service, which the shadow records as the next
        // stopped service.
        assertEquals("com.fennemex.android.PushService", shadowOf(context as Application).nextStoppedService.component?.className)
    }

    @Test
    fun theBatteryHintOpensTheSettingsAndStaysDismissed() {
        // This test skips openSettings, because the hint shows on the dashboard itself.
        val screen = launchApp()
        screen.waitForText("Открыть")
        screen.click("Открыть")
        val opened = shadowOf(context as Application).nextStartedActivity
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, opened.action)
        screen.click("Скрыть")
        assertFalse(screen.has("Скрыть"))
        // Relaunching after closeApp checks that the dismissal is stored, not just held in screen
        // state. Waiting for web-01 makes sure the dashboard is drawn before has() runs.
        closeApp()
        assertFalse(launchApp().also { it.waitForText("web-01") }.has("Скрыть"))
    }
}
