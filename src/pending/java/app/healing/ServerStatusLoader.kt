/*
 * Reads a cached status for the server's connection on the IO dispatcher. It shows the status
 * label, clears loading, and calls onDone only when the status asks for a reload.
 */
package app.healing

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ServerStatusLoader(
    val serverRepo: AppServerSnapshot,
    val onDone: () -> Unit,
    val label: MutableState<String?>,
    val loading: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        val connection = AdminConnection(serverRepo.url, serverRepo.token, serverRepo.certificate, null)
        val status = withContext(Dispatchers.IO) {
            HealingBridge.getCached(connection)
        }
        label.value = status.label
        loading.value = false
        if (status.shouldReload) {
            onDone()
        }
    }
}
