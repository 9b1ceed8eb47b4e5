/*
 * Submits the domain credentials typed for an incident to the bridge and reports back through
 * Compose state. It builds the request from the incident and the two fields, sends it off the main
 * thread and shows the bridge's message. On success it clears the fields and calls onComplete.
 */
package app.healing

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Typed as a suspend function taking a CoroutineScope, the same shape as a launch block, so an
 * instance can be passed straight to launch.
 */
internal class DomainCredentialsSubmitter(
    private val incident: IncidentState,
    private val onComplete: () -> Unit,
    private val usernameState: MutableState<String>,
    private val passwordState: MutableState<String>,
    private val resultState: MutableState<String?>,
    private val loadingState: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A blank backend falls back to "sssd" and a blank domain to "corp.lab".
        val request = CredentialSubmission(
            incident.serverName,
            incident.authBackend.ifBlank { "sssd" },
            incident.domainName.ifBlank { "corp.lab" },
            usernameState.value,
            passwordState.value,
        )
        // The bridge call runs on the IO dispatcher, not the caller's.
        val result = withContext(Dispatchers.IO) {
            submitDomainCredentials(HealingBridge.baseUrl, request)
        }
        // The bridge's message is shown on success and failure alike.
        resultState.value = result.message
        // Credentials are cleared and onComplete runs only on success. On failure the typed values
        // stay.
        if (result.ok) {
            usernameState.value = ""
            passwordState.value = ""
            onComplete()
        }
        // Cleared on both outcomes, but not reached if the submit call throws.
        loadingState.value = false
    }
}
