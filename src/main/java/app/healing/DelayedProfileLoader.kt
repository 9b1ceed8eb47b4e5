/*
 * Fetches a server's detail into a result state after a 900 ms wait, without asking for
 * collection. It does so only when no service is given, endpoint is not null and the local, retry,
 * forced and disabled flags are all false; otherwise it writes null at once.
 */
package app.healing

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class DelayedProfileLoader(
    private val endpoint: String?,
    private val service: ActionsHost?,
    private val isLocal: Boolean,
    private val isRetry: Boolean,
    private val isForced: Boolean,
    private val isDisabled: Boolean,
    private val label: String,
) {
    suspend fun load(value: MutableResultState<ServerState?>,) {
        val profileUrl = endpoint.takeIf {
            service == null &&
                !isLocal &&
                !isRetry &&
                !isForced &&
                !isDisabled
        } ?: run {
            value.value = null
            return
        }
        delay(900)
        value.value = withContext(Dispatchers.IO) {
            ServerDetailFetcher(
                baseUrl = profileUrl,
                serverName = label,
                ensureCollected = false,
            ).invoke()
        }
    }
}
