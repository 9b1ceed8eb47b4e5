package app.healing

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** The signed-in UI. */
@Composable
fun HealingDashboard(
    locked: Boolean,
    onUnlocked: () -> Unit,
    navState: DashboardNavState,
    isForeground: Boolean,
    showBridgeSettings: MutableState<Boolean>,
    highlightedServerId: MutableState<String?>,
    historyOpen: Boolean,
    pendingAction: String?,
    overview: OverviewSnapshot,
    server: ServerState?,
    details: ResourceDetailState?,
    metrics: TopSnapshotState?,
    logs: LogSnapshotState?,
    processes: ProcessList,
    alerts: AlertList,
    selectedService: WorkloadState?,
    bridgeConfig: BridgeConfig,
    routeMessage: String,
    onConnect: (String, String) -> Unit,
    onBridgeScanned: (String, String) -> Unit,
    onReloadDetails: () -> Unit,
    onReloadSections: () -> Unit,
) {
}
