/*
 * Checks the first run without a stored token. The app opens on setup, offering QR scanning and a
 * manual form. Connecting by hand saves the token in SecureTokenStore and the URL in
 * healing_bridge_prefs, then leaves setup. resetAppState runs before each test, so no token is
 * carried over from another test.
 */
package app.healing

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() = resetAppState()

    @After
    fun tearDown() = closeApp()

    private fun start(): Screen = launchApp()

    @Test
    fun startsOnTheSetupScreenWithoutAToken() {
        val screen = start()
        assertTrue(screen.has("SkyRelay"))
        assertTrue(screen.has("Сканировать QR-код"))
        // The URL and Token fields and the connect button appear only after switching to manual
        // entry.
        screen.click("Ввести вручную")
        assertTrue(screen.has("URL"))
        assertTrue(screen.has("Token"))
        assertTrue(screen.has("Подключиться"))
    }

    @Test
    fun connectingByHandStoresTheTokenAndUrlAndLeavesSetup() {
        val screen = start()
        screen.click("Ввести вручную")
        screen.type("URL", "https://bridge.test:8443")
        // The button stays disabled with a URL but no token.
        assertFalse("an empty token cannot connect", screen.isEnabled("Подключиться"))
        screen.type("Token", "secret-token")
        screen.click("Подключиться")
        assertEquals("secret-token", SecureTokenStore.getBridgeToken(context))
        val prefs = context.getSharedPreferences("healing_bridge_prefs", Context.MODE_PRIVATE)
        // The URL is stored under bridge_url exactly as typed.
        assertEquals("https://bridge.test:8443", prefs.getString("bridge_url", ""))
        // The absence of the scan button shows the app has left the setup screen.
        assertFalse(screen.has("Сканировать QR-код"))
    }
}
