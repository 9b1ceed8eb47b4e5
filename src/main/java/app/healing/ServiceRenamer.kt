package app.healing

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ServiceRenamer(
    private val service: ServerState,
    private val newName: String,
    private val onDone: () -> Unit,
    private val messageState: MutableState<String?>,
    private val movingNode: MutableState<String>,
    private val servicesState: MutableState<OverviewState>,
    private val renameState: MutableState<String>,
) {
    suspend fun rename() {
        // The trimmed name is both sent and used for the local update, so the list matches the
        // request.
        val trimmedName = newName.trim()
        val result = withContext(Dispatchers.IO) {
            updateNodeGroup(
                baseUrl = null,
                groupName = trimmedName,
                node = service,
            )
        }
        // The message is shown and the busy mark (movingNode) cleared whether or not the move succeeded.
        messageState.value = result.message
        movingNode.value = ""
        if (result.ok) {
            val current = servicesState.value
            // The entry of this server takes the new group locally.
            servicesState.value = current.copy(
                servers = current.servers.map { item ->
                    if (item.name == service.name) item.copy(group = trimmedName) else item
                },
            )
            // This runs only on success. On failure renameState stays set and onDone is not
            // called.
            renameState.value = ""
            onDone()
        }
    }
}
