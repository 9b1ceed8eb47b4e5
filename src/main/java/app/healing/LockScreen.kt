/*
 * Shows a lock screen and asks for a biometric unlock. The prompt is built once per activity and
 * launched as soon as the screen appears, and again from its button. Success runs the latest
 * onUnlocked. Failures are written to an error state that is shown under the title.
 */
package app.healing

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/**
 * Stands in for the signed-in screens while the app is locked (the "lock" screen). The biometric
 * prompt opens at once and again on "Разблокировать"; success calls onUnlocked, while an error
 * keeps this screen with the error's message. The prompt needs the FragmentActivity it runs in.
 */
@Composable
fun LockScreen(padding: PaddingValues, onUnlocked: () -> Unit) {
    // The current context must be a FragmentActivity, because BiometricPrompt is created from one.
    // Any other context makes this cast throw.
    val activity = LocalContext.current as FragmentActivity
    // The prompt outlives recompositions, so it reads onUnlocked through this holder and always
    // calls the most recent lambda instead of the one captured when it was built.
    val currentOnUnlocked = rememberUpdatedState(onUnlocked)
    val errorState = remember { mutableStateOf<String?>(null) }
    // The prompt is rebuilt only when the activity changes. Because LaunchedEffect is keyed on it,
    // a rebuilt prompt also triggers a fresh authentication.
    val prompt = remember(activity) {
        BiometricPrompt(
            activity,
            ContextCompat.getMainExecutor(activity),
            BiometricCallbacks({ currentOnUnlocked.value() }, StateSetter(errorState, 0))
        )
    }
    val promptInfo = remember {
        // Without a device-credential authenticator, BiometricPrompt requires negative button
        // text, so "Отмена" cannot be dropped while only BIOMETRIC_WEAK is allowed.
        BiometricPrompt.PromptInfo.Builder()
            .setTitle("SkyRelay")
            .setSubtitle("Подтвердите вход")
            .setNegativeButtonText("Отмена")
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
            .build()
    }
    // This runs on the first composition and whenever the prompt instance changes, not on every
    // recomposition.
    LaunchedEffect(prompt) {
        prompt.authenticate(promptInfo)
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 32.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            AppLogo(size = 72)
            Text(
                text = "Приложение заблокировано",
                color = StatusTheme.normalColor,
                style = MaterialTheme.typography.titleMedium
            )
            // The message line is present only while an error is stored.
            errorState.value?.let { message ->
                Text(
                    text = message,
                    color = StatusTheme.criticalColor,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Lets the user open the prompt again after cancelling it or after an error.
            Button(
                onClick = { prompt.authenticate(promptInfo) },
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = StatusTheme.lowColor, contentColor = Color.Black)
            ) {
                Text("Разблокировать")
            }
        }
    }
}
