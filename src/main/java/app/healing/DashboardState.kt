/*
 * Holds the dashboard's shared state types and reads the overview saved on disk. These are the
 * bridge config, Compose-backed navigation state, thin list wrappers, an app-wide foreground flag,
 * and readers for the current and older cache formats.
 */
package app.healing

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

/** The bridge the app talks to: the combined URL list, its two halves and the token. */
data class BridgeConfig(
    val url: String,
    val token: String,
    val remoteUrlInput: String,
    val localUrlInput: String,
    val apiTokenInput: String,
    val configExpanded: Boolean,
)

/** The overview on screen and the way to ask for a fresh one. */
class OverviewSnapshot(val overview: OverviewState, private val onRefresh: () -> Unit) {
    /**
     * Delegates to the callback given at construction; the snapshot itself never reloads.
     */
    fun refresh() = onRefresh()
}

/** Which server, section and log view the signed-in UI shows; each change recomposes. */
class DashboardNavState {
    var selectedServerId by mutableStateOf<String?>(null)
    var selectedServiceKey by mutableStateOf<String?>(null)
    var detailTab by mutableStateOf<String?>(null)
    var metricsOpen by mutableStateOf(false)
    var logsOpen by mutableStateOf(false)
    var processesOpen by mutableStateOf(false)
    var alertsOpen by mutableStateOf(false)
    var historyOpen by mutableStateOf(false)
    var logSource by mutableStateOf<String?>(null)
    var logFilter by mutableStateOf<String?>(null)
    var pendingAction by mutableStateOf<String?>(null)
}

data class ServiceList(val items: List<WorkloadState> = emptyList())

data class ProcessList(val items: List<ProcessStatState> = emptyList())

data class AlertList(val items: List<IncidentState> = emptyList())

/**
 * A workload's key is its unit, or its name when the unit is blank; e.g. unit "" and name "web"
 * gives "web".
 */
fun serviceKey(service: WorkloadState): String = service.unit.ifBlank { service.name }

/** Whether an activity of the app is started; MainActivity keeps it. */
object AppForegroundState {
    /**
     * isForeground below is this same flow, typed read-only.
     */
    val mutableForeground = MutableStateFlow(false)
    val isForeground: StateFlow<Boolean> = mutableForeground
}

/** The overview kept by [HealingBridge.fetchOverview], with the servers marked as cached. */
fun readCachedOverview(cache: SharedPreferences?, parser: (JSONObject) -> OverviewState): OverviewState? {
    // A missing cache or key gives null.
    val text = cache?.getString("overview_json", null) ?: return null
    // A missing fetch time reads as 0.
    val fetchedAt = cache.getLong("overview_fetched_at", 0L)
    // Unparsable JSON gives null. Otherwise every server's freshness is replaced with warmStatus
    // of the saved fetch time.
    return runCatching { parser(JSONObject(text)) }.getOrNull()?.let { overview ->
        overview.copy(servers = overview.servers.map { it.copy(freshness = HealingBridge.warmStatus(fetchedAt)) })
    }
}

/** The older cache format: the bare server list under "overview". */
fun readLegacyOverview(cache: SharedPreferences?): OverviewState? {
    val text = cache?.getString("overview", null) ?: return null
    // Wrapping the bare array under "servers" lets parseOverview read the old format like the new
    // one; bad JSON gives null.
    return runCatching { HealingBridge.parseOverview(JSONObject().put("servers", JSONArray(text))) }.getOrNull()
}
