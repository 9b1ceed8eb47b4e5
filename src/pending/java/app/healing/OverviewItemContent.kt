/*
 * A lazy-list item that hands all 21 captured values, in constructor order, to
 * InventoryExportScreen and draws that screen inside AppScaffold with a null first argument. The
 * item scope parameter is never read. The wrapper holds no state of its own, so every selection,
 * expansion, paging and text value lives in the lists and states its caller passes in and shares
 * with other composables.
 */
package app.healing

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Ten of these fields are MutableState<*>, and several others are star-projected collections, so
 * their types alone do not tell them apart.
 */
class OverviewItemContent(
    private val selectedIds: SnapshotStateList<String>,
    private val serverList: List<*>,
    private val metricsByServer: Map<*, *>,
    private val expandedGroups: SnapshotStateList<String>,
    private val incidents: List<*>,
    private val pageIndex: Int,
    private val pageSize: Int,
    private val theme: N2.B_2,
    private val clipboardManager: ClipboardManager,
    private val coroutineScope: d.g_2,
    private val context: Context,
    private val selectedServer: MutableState<*>,
    private val searchQuery: MutableState<*>,
    private val sortOrder: MutableState<*>,
    private val showDetails: MutableState<*>,
    private val refreshing: MutableState<*>,
    private val errorMessage: MutableState<*>,
    private val lastUpdated: MutableState<*>,
    private val expandedIncident: MutableState<*>,
    private val selectedTab: MutableState<*>,
    private val filterText: MutableState<*>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) = AppScaffold(null) {
        // Arguments are positional and mirror the constructor. Swapping two MutableState<*> values
        // would still compile but would wire the wrong state into the screen.
        InventoryExportScreen(
            selectedIds,
            serverList,
            metricsByServer,
            expandedGroups,
            incidents,
            pageIndex,
            pageSize,
            theme,
            clipboardManager,
            coroutineScope,
            context,
            selectedServer,
            searchQuery,
            sortOrder,
            showDetails,
            refreshing,
            errorMessage,
            lastUpdated,
            expandedIncident,
            selectedTab,
            filterText
        ).invoke()
    }
}
