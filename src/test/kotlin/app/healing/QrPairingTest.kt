/*
 * Checks that a QR code read on the setup screen pairs the app only when it is a bridge code with
 * a non-blank token. setUp resets app state, installs CameraStandIn and grants the camera
 * permission. openScanner then launches the unpaired app and taps the scan button. showQrCode
 * feeds one code and idles the screen.
 */
package app.healing

import android.Manifest
import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.CameraStandIn
import stubs.ShadowImageAnalysis

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowImageAnalysis::class])
class QrPairingTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @After
    fun tearDown() = closeApp()

    @Before
    fun setUp() {
        resetAppState()
        CameraStandIn.install()
        shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA)
    }

    private fun openScanner(): Screen {
        val screen = launchApp()
        screen.idle()
        screen.click("Сканировать QR-код")
        return screen
    }

    @Test
    fun aBridgeCodeOnTheSetupScreenConnectsAtOnceAndOtherCodesAreRefused() {
        val screen = openScanner()
        // A code that is not a bridge code leaves the scanner open and stores no token.
        CameraStandIn.showQrCode("WIFI:S:home;P:secret;;", screen::idle)
        assertTrue("the scanner stays open", screen.has("Закрыть"))
        assertEquals("", SecureTokenStore.getBridgeToken(context))

        CameraStandIn.showQrCode("""{"url": "https://bridge.test:8443", "token": " qr-token "}""", screen::idle)
        // The token is saved trimmed of its spaces, and the URL goes to bridge_url.
        assertEquals("qr-token", SecureTokenStore.getBridgeToken(context))
        val prefs = context.getSharedPreferences("healing_bridge_prefs", Context.MODE_PRIVATE)
        assertEquals("https://bridge.test:8443", prefs.getString("bridge_url", ""))
        // After a good code both the scanner and the scan button are gone.
        assertTrue(!screen.has("Сканировать QR-код") && !screen.has("Закрыть"))
    }

    @Test
    fun aBridgeCodeWithABlankTokenIsRefused() {
        val screen = openScanner()
        // A token of only spaces counts as blank: the scanner stays open and nothing is saved.
        CameraStandIn.showQrCode("""{"url": "https://bridge.test:8443", "token": "  "}""", screen::idle)
        assertTrue(screen.has("Закрыть") && screen.has("Сканировать QR-код"))
        assertEquals("", SecureTokenStore.getBridgeToken(context))
    }
}
