/*
 * Fetches a server's detail on the IO dispatcher, asking for collection to be ensured, and stores
 * it in the given state; a null baseUrl stores null without fetching.
 */
package app.healing

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ProfileLoader(
    private val baseUrl: String?,
    private val serverName: String,
){
    suspend fun load(
        value: MutableResultState<ServerState?>)
    {
        value.value = baseUrl?.let {
            withContext(Dispatchers.IO) {
                ServerDetailFetcher(
                    baseUrl = it,
                    serverName = serverName,
                    ensureCollected = true,
                ).invoke()
            }
        }
    }
}
