/*
 * Composes one server's patch card in a lazy list, taking the card's time window from the time of
 * every point in the shared resource history. The open state lives in the shared Int holder: the
 * card reads it as isOpen, and its toggle callback writes the value it is given straight back.
 */
package app.healing

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.util.ArrayList

internal class PatchTypeSection(
    private val name: String,
    private val items: ArrayList<PatchNodeResult>,
    private val timestamp: Long,
    private val expandedState: MutableState<Int>,
    private val typesState: MutableState<ResourceHistoryState>,
) {
    @Composable
    fun LazyItemScope.Content() {
        val typeHistory = typesState.value as ResourceHistoryState
        val timeWindow = typeHistory.points.map { it.time }
        val isOpen = expandedState.value
        PatchServerCard(serverName = name, packages = items, timeWindow = timeWindow, upd = timestamp, isOpen = isOpen, onToggle = { expandedState.value = it })
    }
}
