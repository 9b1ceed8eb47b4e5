/*
 * Maps BiometricPrompt results to two callbacks: success runs onSuccess, and an error hands its
 * message text to onError.
 */
package app.healing

import androidx.biometric.BiometricPrompt

class BiometricCallbacks(
    private val onSuccess: () -> Unit,
    private val onError: StateSetter,
) : BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        onError(errString.toString())
    }

    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        onSuccess()
    }
}
