/*
 * Renames a node group by sending one update per matching node, reporting progress and a status
 * line through Compose states as it goes. When the loop ends, the running flag is cleared. If any
 * node succeeded, the local overview is rewritten to the new group name without refetching, the
 * pending name is cleared and onDone runs.
 */
package app.healing

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun renameGroup(
    groupName: String,
    newGroupName: String,
    onDone: () -> Unit,
    groupsState: MutableState<OverviewState>,
    progressBar: MutableState<Float>,
    statusState: MutableState<String>,
    summaryText: MutableState<String>,
    runningState: MutableState<Boolean>,
    lastGroupName: MutableState<String>,
    pendingName: MutableState<String>,
) {
    // Group names are compared after trim, so a node in " web " is renamed with group "web".
    val targets = groupsState.value.servers.filter { it.group.trim() == groupName }
    // Counts only successful requests; the count decides whether local state changes and is the
    // number shown in the summary.
    var completed = 0
    targets.forEachIndexed { index, node ->
        val step = index + 1
        // Set before each request: with 4 nodes the second request starts at 0.5.
        progressBar.value = if (targets.isEmpty()) 0f else step.toFloat() / targets.size.toFloat()
        statusState.value = "Переименовываем $step/${targets.size}: ${node.name}"
        // Each request runs on the IO dispatcher and is awaited before the next one starts, so
        // nodes are updated one at a time in list order.
        val result = withContext(Dispatchers.IO) {
            updateNodeGroup(
                    baseUrl = null,
                    groupName = newGroupName,
                    node = node,
                )
        }
        if (result.ok) {
            completed += 1
        } else {
            // Only the latest failure message is kept.
            summaryText.value = result.message
        }
    }

    runningState.value = false
    // With no successes the groups, the pending name and onDone stay untouched; running still
    // ends.
    if (completed > 0) {
        // Every node that matched by trimmed group name is moved in the local copy, including
        // nodes whose own request failed; the summary reports how many requests succeeded.
        val snapshot = groupsState.value
        groupsState.value = snapshot.copy(
            servers = snapshot.servers.map { node ->
                if (node.group.trim() == groupName) node.copy(group = newGroupName) else node
            }
        )
        summaryText.value = "Группа $groupName переименована в $newGroupName для $completed нод."
        lastGroupName.value = newGroupName
        pendingName.value = ""
        onDone.invoke()
    }
}
