/*
 * Checks the biometric lock. With a saved token the app opens locked, an error from the prompt
 * keeps it locked and shows its message, and a successful retry unlocks it. Biometrics are faked
 * through Robolectric's biometric shadows. App state is reset before each test, and the app is
 * closed after it.
 */
package app.healing

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LockScreenTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @After
    fun tearDown() = closeApp()

    @Before
    fun setUp() {
        resetAppState()
        // Reports biometrics as available, so the lock screen can use the prompt.
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
    }

    @Test
    fun withATokenTheAppOpensLockedAnErrorKeepsItLockedAndSuccessUnlocks() {
        SecureTokenStore.save(context, "saved-token")
        val screen = launchApp()
        screen.waitForText("Приложение заблокировано")

        // The lockout error goes to the prompt session opened at launch, and idle lets the UI
        // render it.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Слишком много попыток")
        screen.idle()
        assertTrue(screen.has("Слишком много попыток") && screen.has("Приложение заблокировано"))

        // Tapping unlock opens a new prompt session, and that session is the one that succeeds.
        screen.click("Разблокировать")
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        screen.waitFor("the unlocked dashboard") { !has("Приложение заблокировано") }
    }
}
