/*
 * Suspend callback that fetches an install command for the host and port held in two states, runs
 * InstallCommandJob on the IO dispatcher, then publishes the result's message and command and
 * clears loading.
 */
package app.healing

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ReportLoader(
    val hostState: MutableState<String?>,
    val portState: MutableState<String?>,
    val resultTitleState: MutableState<String?>,
    val resultBodyState: MutableState<String?>,
    val loadingState: MutableState<Boolean?>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val response = withContext(
            Dispatchers.IO,
            InstallCommandJob(
                null,
                this.hostState.value,
                this.portState.value,
                null
            )
        )
        // The writes run after withContext returns. If the job throws, no state changes and
        // loading keeps its prior value.
        val result = response as InstallCommandResult
        this.resultTitleState.value = result.message
        this.resultBodyState.value = result.command
        this.loadingState.value = false
    }
}
