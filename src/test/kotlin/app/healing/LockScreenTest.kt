package app.healing

import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.PaddingValues
import com.fennemex.android.MainActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LockScreenTest {
    @Before
    fun setUp() {
        resetAppState()
        val biometrics = RuntimeEnvironment.getApplication().getSystemService(BiometricManager::class.java)
        Shadow.extract<ShadowBiometricManager>(biometrics).setCanAuthenticate(true)
        Shadow.extract<ShadowBiometricManager>(biometrics).setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_WEAK)
    }

    // HealingBridgeContent hands `locked` to HealingDashboard, which shows LockScreen; the lock
    // screen is composed here in the app's own activity, the FragmentActivity the prompt needs.
    @Test
    fun anErrorShowsItsMessageAndStaysLockedWhileSuccessUnlocks() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var unlocked = false
        activity.setContent { LockScreen(PaddingValues()) { unlocked = true } }
        val screen = Screen(activity).also { it.idle() }

        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Слишком много попыток")
        screen.idle()
        assertTrue(screen.has("Слишком много попыток") && screen.has("Приложение заблокировано"))
        assertFalse(unlocked)

        screen.click("Разблокировать")
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        screen.idle()
        assertTrue(unlocked)
    }
}
