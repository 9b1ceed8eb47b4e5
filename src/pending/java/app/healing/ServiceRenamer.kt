package app.healing

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ServiceRenamer(
    private val service: ServerState,
    private val newName: String,
    private val onDone: Action,
    private val messageState: MutableState<String?>,
    private val errorState: MutableState<String?>,
    private val servicesState: MutableState<OverviewState>,
    private val renameState: MutableState<PrimaryItem?>,
) {
    suspend fun rename() {
        // The trimmed name is both sent and used for the local update, so the list matches the
        // request.
        val trimmedName = newName.trim()
        val result = withContext(Dispatchers.IO) {
            ServiceRenameRequest(
                newName = trimmedName,
                service = service,
            ).invoke()
        }
        // The message is shown and the error cleared whether or not the rename succeeded.
        messageState.value = result.message
        errorState.value = null
        if (result.ok) {
            val current = servicesState.value
            // Every entry whose name equals the old server name is renamed locally.
            servicesState.value = current.copy(
                servers = current.servers.map { item ->
                    if (item.serverName == service.serverName) item.copy(serverName = trimmedName) else item
                },
            )
            // This runs only on success. On failure renameState stays set and onDone is not
            // called.
            renameState.value = null
            onDone()
        }
    }
}
