/*
 * Builds the signed-in screen. A ScreenState tracks which layers are open and is mirrored into
 * DashboardNavState. The report, timeline and incident snapshot load for what is open, and the
 * overview is polled while the app is in front. Values and holders go positionally to MainContent,
 * whose result is placed in HealingPanel.Shell. Unlock and retry requests arrive as state changes
 * that effects below act on.
 */
package app.healing

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/**
 * The signed-in UI: the screen router MainContent inside the HealingPanel shell. Navigation lives
 * in one ScreenState; the selected server is mirrored with [navState], which HealingBridgeContent
 * fetches for.
 */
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
    val context = LocalContext.current
    // Created once and never keyed, so navigation survives recomposition but restarts if the
    // dashboard leaves composition.
    val viewModel = remember { ScreenState() }
    val serverName = viewModel.server.value
    // The deep link and the overview both pick a server; each side follows the other.
    LaunchedEffect(navState.selectedServerId) { viewModel.server.value = navState.selectedServerId }
    // When both already hold the same name, the restarted effect writes an equal value, so the
    // pair stops updating each other.
    LaunchedEffect(serverName) { navState.selectedServerId = serverName }
    // A notification's incident opens on top of its server.
    LaunchedEffect(pendingAction) {
        if (!pendingAction.isNullOrBlank()) {
            viewModel.setTitle(pendingAction)
            // Clearing navState.pendingAction consumes the request; this effect reruns only when
            // the pendingAction argument changes.
            navState.pendingAction = null
        }
    }
    // The views that HealingBridgeContent loads data for follow the open layers.
    val resourceRef = viewModel.selectedItem.value as ActionsHost?
    LaunchedEffect(resourceRef, viewModel.showDialog.value, viewModel.title.value) {
        navState.detailTab = resourceRef?.name
        navState.metricsOpen = viewModel.showDialog.value
        navState.alertsOpen = viewModel.title.value != null
    }

    val rejected = AuthRejectedFlow.authRejected.collectAsState()
    val unlockState = remember { mutableStateOf(false) }
    LaunchedEffect(unlockState.value) {
        if (unlockState.value) {
            // Reset before onUnlocked is called, so the next true is a new request rather than a
            // stale one.
            unlockState.value = false
            onUnlocked()
        }
    }
    val retryState = remember { mutableIntStateOf(0) }
    // The starting 0 never refreshes; each increment restarts the effect and refreshes once.
    LaunchedEffect(retryState.intValue) { if (retryState.intValue > 0) overview.refresh() }
    // Replaced by the new config whenever bridgeConfig changes by value, discarding whatever the
    // form held.
    val settingsForm = remember(bridgeConfig) { mutableStateOf(bridgeConfig) }
    // A disconnect (DeviceActionCallback) blanks the settings: the root screen then drops the
    // token too and shows the setup screen.
    LaunchedEffect(settingsForm.value.token) { if (settingsForm.value.token.isBlank()) onConnect("", "") }
    val reportMessage = remember { mutableStateOf<String?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    // These three are keyed on serverName, so switching server starts from empty snapshots instead
    // of the previous server's.
    val reportSnapshot = remember(serverName) { mutableStateOf(ReportSnapshotState()) }
    val timelineState = remember(serverName) { mutableStateOf(TimelineSnapshotState()) }
    val incidentState = remember(serverName) { mutableStateOf(IncidentSnapshotState()) }
    val logsSortState = remember { mutableIntStateOf(0) }
    val sortState = remember { mutableIntStateOf(0) }
    val refreshing = remember { mutableStateOf(false) }

    // StatusPoller refetches the overview every 15 s while the app is in front; a refresh or a new
    // answer from the root screen starts it again from that overview.
    val polledOverview = remember(overview.overview) { mutableStateOf<OverviewState?>(overview.overview) }
    // Re-seeded from locked whenever locked changes.
    val pollPaused = remember(locked) { mutableStateOf(locked) }
    // Keyed on the polledOverview holder, not its value, so a new value in it does not restart the
    // loop. A new URL, token, foreground change or pause flip cancels the running poller and
    // starts another.
    LaunchedEffect(bridgeConfig.url, bridgeConfig.token, isForeground, pollPaused.value, polledOverview) {
        // In the background the effect ends at once and nothing polls.
        if (isForeground) StatusPoller(bridgeConfig.url, pollPaused, polledOverview).run()
    }
    val shownOverview = polledOverview.value ?: overview.overview
    // Its refresh always goes to the root screen's overview.refresh, not to the poller.
    val overviewSnapshot = remember(shownOverview) { OverviewSnapshot(shownOverview) { overview.refresh() } }
    // The server argument is used only if it is the selected one; otherwise the overview's entry
    // is used, or null.
    val target = server?.takeIf { it.name == serverName }
        ?: shownOverview.servers.firstOrNull { it.name == serverName }
    // The report and the timeline are fetched when their view opens.
    LaunchedEffect(serverName, viewModel.showSheet.value, viewModel.showConfirm.value) {
        val name = serverName ?: return@LaunchedEffect
        if (!viewModel.showSheet.value && !viewModel.showConfirm.value) return@LaunchedEffect
        // A null report leaves both previous snapshots in place.
        val report = HealingBridge.fetchReport(bridgeConfig.url, name) ?: return@LaunchedEffect
        reportSnapshot.value = ReportSnapshotState(report, HealingBridge.liveStatus())
        timelineState.value = TimelineSnapshotState(report.timeline, HealingBridge.liveStatus())
    }
    val incidentId = viewModel.title.value
    // Matched by incidentId alone, searching the alert list before the selected server's
    // incidents.
    val incident = incidentId?.let { id ->
        (alerts.items + target?.incidents.orEmpty()).firstOrNull { it.incidentId == id }
    }
    // An opened incident loads its server's incident snapshot; the incident screen shows its freshness.
    LaunchedEffect(serverName, incidentId) {
        // Without a selected server, the incident's own server is used.
        loadIncidentSnapshot(incidentState, bridgeConfig.url, serverName ?: incident?.serverName, incidentId)
    }
    val section = viewModel.section.value

    // The server page itself closes last, once every layer above it is closed.
    BackHandler(enabled = !locked && serverName != null) { viewModel.server.value = null }

    // Arguments are positional and must match MainContent's parameter order; target and incident
    // are each passed twice.
    val content = MainContent(
        locked,
        viewModel.showProgress.value,
        target,
        viewModel.details.value,
        viewModel.detailText.value,
        viewModel,
        viewModel.showConfirm.value,
        viewModel.showSheet.value,
        viewModel.showAlert.value,
        viewModel.showDialog.value,
        metrics,
        resourceRef,
        details,
        incident,
        incidentId,
        section,
        bridgeConfig.token,
        onConnect,
        target,
        incident,
        overviewSnapshot,
        shownOverview,
        routeMessage,
        bridgeConfig.url,
        settingsForm,
        context,
        rejected,
        reportSnapshot,
        unlockState,
        retryState,
        timelineState,
        reportMessage,
        incidentState,
        message,
        logsSortState,
        sortState,
    )
    // A static local, so a new onBridgeScanned recomposes the whole shell content rather than only
    // its readers.
    CompositionLocalProvider(LocalBridgeScan provides onBridgeScanned) {
        HealingPanel.Shell(
            openDetails = locked,
            showDetails = viewModel.showProgress.value,
            viewState = viewModel,
            showHeader = viewModel.showConfirm.value,
            showActions = viewModel.showSheet.value,
            showBanner = viewModel.showAlert.value,
            showFooter = viewModel.showDialog.value,
            resourceView = resourceRef,
            searchQuery = incidentId,
            viewMode = null,
            screenState = viewModel,
            refreshing = refreshing,
            resourceViewState = viewModel.selectedItem,
            searchQueryState = viewModel.title,
            content = content,
        )
    }
}

/** Where a bridge QR code scanned on the dashboard goes: the root screen asks before switching. */
val LocalBridgeScan = staticCompositionLocalOf<(String, String) -> Unit> { { _, _ -> } }
