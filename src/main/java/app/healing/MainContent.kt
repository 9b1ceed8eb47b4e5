/*
 * Renders the main area of the screen as a composable function object that takes the scaffold
 * padding. On each composition it picks exactly one screen from a fixed priority list: lock,
 * rejected token, logs, updates, log search, admin, timeline, report, graphs, top, resource,
 * incident, server, connection panel, then dashboard. The same priority is applied twice, once to
 * build a string key and once to choose the screen, so both chains must be edited together. Each
 * screen gets callback objects built in remember from the shared view model and the mutable state
 * holders passed in.
 */
package app.healing

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember

class MainContent(
    val isLocked: Boolean,
    val hasLogs: Boolean,
    val target: ServerState?,
    val logFilter: String?,
    val logQuery: String?,
    val viewModel: ScreenState,
    val timelineEnabled: Boolean,
    val reportEnabled: Boolean,
    val graphsEnabled: Boolean,
    val topEnabled: Boolean,
    val topSelection: TopSnapshotState?,
    val resourceRef: ActionsHost?,
    val resourceFilter: ResourceDetailState?,
    val incidentRef: IncidentState?,
    val incidentId: String?,
    val serverId: AdminScreen,
    val token: String,
    val onRetry: (String, String) -> Unit,
    val fallbackTarget: ServerState?,
    val fallbackIncident: IncidentState?,
    val sessionStore: OverviewSnapshot,
    val navState: OverviewState,
    val accessKey: String,
    val tokenId: String,
    val tokenState: MutableState<BridgeConfig>,
    val context: Context,
    val lockState: State<Boolean>,
    val welcomeState: MutableState<ReportSnapshotState>,
    val dismissState: MutableState<Boolean>,
    val retryState: MutableIntState,
    val timelineState: MutableState<TimelineSnapshotState>,
    val reportState: MutableState<String?>,
    val incidentState: MutableState<IncidentSnapshotState>,
    val topState: MutableState<String?>,
    val logsSortState: MutableIntState,
    val sortState: MutableIntState
) : @Composable (PaddingValues) -> Unit {
    /**
     * Runs on every recomposition, so each check reads the current value of the states it
     * inspects, and flipping any of them can move the user to another screen.
     */
    @Composable
    override fun invoke(padding: PaddingValues) {
        // Local open/closed flag for the admin panel; the admin branch clears it through its close
        // lambda, which returns control to the lower-priority screens.
        val adminOpen = adminPanelState()
        // Builds a string that names the chosen screen, and for some screens its target, so key()
        // below can tell screens apart; the order of these cases has to match the if/else chain
        // exactly.
        val key = when {
            isLocked -> "lock"
            lockState.value -> "welcome"
            hasLogs && target != null && logFilter != null -> {
                // A null query becomes empty here, so server "web1" with no query gives the key
                // "logs:web1:".
                val query = logQuery ?: ""
                "logs:${target.name}:$query"
            }
            // A busy view model wins over admin and every target screen, and it leads to the
            // updates screen.
            viewModel.isBusy.value -> "patch"
            viewModel.isLoading.value -> "grep"
            adminOpen.value -> "admin"
            timelineEnabled && target != null -> "timeline:${target.name}"
            // A report is shown only once the shared report state actually holds one; otherwise
            // control falls through to graphs and the later checks.
            reportEnabled && target != null && welcomeState.value.report != null -> "report:${target.name}"
            graphsEnabled && target != null -> "graphs:${target.name}"
            topEnabled && target != null && topSelection != null -> "top:${target.name}"
            resourceRef != null && target != null && resourceFilter != null ->
                "resource:${target.name}:$resourceRef"
            // This case does not require a target, so with no target the key reads like
            // "incident:null:42".
            incidentRef != null -> "incident:${target?.name}:$incidentId"
            target != null -> "server:${target.name}:$serverId"
            // A blank token and the rejected-token case both yield "welcome" and both show the
            // connection panel, so moving between them keeps the remembered state.
            token.isNotBlank() -> "dashboard"
            else -> "welcome"
        }
        // Keyed by screen, so each screen keeps its own composition state.
        key(key) {
            // Each branch repeats the matching condition from the key above, so the rendered
            // screen always agrees with the key it was composed under.
            if (isLocked) {
                // remember has no keys here, so this callback lives as long as the "lock" key
                // stays active.
                LockScreen(padding, remember { NodeCallbackFactory2(dismissState, 19) })
            } else if (lockState.value) {
                // Shown when lockState is set; the fixed text tells the user the bridge rejected
                // the saved token and asks them to reconnect by QR code or a new token.
                ConnectionPanel(padding, remember { RetryAction(0, retryState) }, onRetry, "Мост отклонил сохранённый токен. Подключитесь заново — отсканируйте QR-код или введите новый токен.")
            } else if (hasLogs && target != null && logFilter != null) {
                ServerDetailContent(
                    padding,
                    target,
                    logFilter,
                    logQuery,
                    remember(viewModel) { ViewModelAction(viewModel, 3) },
                    remember(viewModel) { ViewModelAction(viewModel, 8) }
                )
            } else if (viewModel.isBusy.value) {
                // Callbacks keyed on viewModel are rebuilt only when a different view model
                // instance arrives, not on every recomposition.
                UpdatesScreen(padding, remember(viewModel) { ScreenStateUpdater(viewModel, 4) })
            } else if (viewModel.isLoading.value) {
                LogSearchContent(padding, remember(viewModel) { ScreenStateUpdater(viewModel, 8) })
            } else if (adminOpen.value) {
                // The trailing lambda closes the panel by resetting the flag read in the key,
                // which triggers a recomposition under a new key.
                AdminPanel(padding, navState) { adminOpen.value = false }
            } else if (timelineEnabled && target != null) {
                val timeline = timelineState.value
                // The current timeline snapshot is read once, so this composition sees a single
                // consistent value.
                SnapshotContent(padding, target, timeline, remember(viewModel) { ViewModelAction(viewModel, 9) }, remember(viewModel) { DismissAction(viewModel, 2) }, remember(viewModel) { ViewModelAction(viewModel, 11) })
            } else if (reportEnabled && target != null && welcomeState.value.report != null) {
                // An explicit fallback target takes priority over the current target for the
                // report.
                val reportTarget = fallbackTarget ?: target
                val activeReportState = welcomeState.value
                ReportContent(
                    padding,
                    reportTarget,
                    activeReportState,
                    remember(viewModel) { ViewModelAction(viewModel, 10) },
                    remember(viewModel) { ViewModelAction(viewModel, 11) },
                    remember(viewModel) { DismissAction(viewModel, 3) },
                    remember(viewModel) { ViewModelStateCallback(viewModel, reportState, 0) }
                )
            } else if (graphsEnabled && target != null) {
                renderStats(padding, target, remember(viewModel) { ViewModelAction(viewModel, 7) })
            } else if (topEnabled && target != null && topSelection != null) {
                renderTopPanel(padding, target, topSelection, remember(viewModel) { ViewModelAction(viewModel, 12) })
            } else if (resourceRef != null && target != null && resourceFilter != null) {
                resourceCard(
                    padding,
                    target,
                    resourceFilter,
                    resourceRef,
                    remember(viewModel) { ViewModelAction(viewModel, 13) },
                    remember(viewModel) { ViewModelAction(viewModel, 14) }
                )
            } else if (incidentRef != null) {
                // The fallback incident, when present, replaces the referenced one; the server
                // argument uses the same fallback rule as the report.
                val incidentTarget = fallbackIncident ?: incidentRef
                IncidentContent(
                    padding,
                    fallbackTarget ?: target,
                    incidentTarget,
                    incidentState.value.freshness,
                    remember(viewModel) { ViewModelStateAction(viewModel, reportState, 3) },
                    remember(viewModel) { PanelAction(viewModel, reportState, topState, 5) },
                    remember(incidentId, viewModel) { ReportAction(incidentId, viewModel, reportState, topState, 1) },
                    remember(incidentId, viewModel) { ReportAction(incidentId, viewModel, reportState, topState, 0) },
                    remember(viewModel) { DismissAction(viewModel, 0) },
                    remember(sessionStore) { ToggleAction(sessionStore, logsSortState, sortState, 0) }
                )
            } else if (target != null) {
                val serverTarget = fallbackTarget ?: target
                // The server panel also receives the server id directly and reads its capabilities
                // from the session store overview.
                renderServerPanel(
                    padding,
                    serverTarget,
                    sessionStore.overview.capabilities,
                    remember(serverId, viewModel) { PanelAction(serverId, viewModel, topState, 4) },
                    remember(viewModel) { ViewModelSelection(viewModel, 0) },
                    remember(viewModel) { ViewModelSelection(viewModel, 1) },
                    remember(viewModel) { DismissAction(viewModel, 1) },
                    remember(viewModel) { ViewModelAction(viewModel, 0) },
                    remember(viewModel) { ViewModelAction(viewModel, 1) },
                    remember(viewModel) { ViewModelAction(viewModel, 2) },
                    remember(viewModel) { ViewModelStateAction(viewModel, topState, 0) },
                    remember(viewModel) { ViewModelStateAction(viewModel, topState, 1) },
                    remember(viewModel) { ViewModelStateAction(viewModel, topState, 2) },
                    serverId,
                    remember(sessionStore) { ToggleAction(sessionStore, logsSortState, sortState, 1) },
                    remember(viewModel) { ViewModelAction(viewModel, 11) }
                )
            } else if (token.isBlank()) {
                // The token-blank branch calls ConnectionPanel without the message argument used
                // for a rejected token.
                ConnectionPanel(padding, remember { RetryAction(1, retryState) }, onRetry)
            } else {
                // Dashboard path: it reads the bridge status from navState and the editable
                // connection inputs from tokenState.
                val state = navState.bridgeStatus
                val bridgeStatus = tokenState.value
                // Each setter is tied to tokenState, so edits to the URLs and token go into the
                // same shared BridgeConfig state that is read just above.
                val setRemoteUrl = remember(tokenState) { StateSetter(tokenState, 14) }
                val setLocalUrl = remember(tokenState) { StateSetter(tokenState, 15) }
                val setApiToken = remember(tokenState) { StateSetter(tokenState, 16) }
                val toggleConfig = remember(tokenState) { NodeCallbackFactory2(tokenState, 20) }
                // The connect callback is rebuilt when tokenState, context or sessionStore
                // changes; sessionStore is a remember key here, but it is not passed to
                // LoginAction.
                val connect = remember(tokenState, context, sessionStore) { LoginAction(context, onRetry, tokenState, logsSortState, sortState) }
                val retry = remember { RetryAction(2, retryState) }
                val scanCode = remember(tokenState, context) { DeviceActionCallback(context, tokenState, 1) }
                val checkHealth = remember(sessionStore) { ToggleAction(sessionStore, logsSortState, sortState, 2) }
                // All inputs come from a single tokenState read, so the fields shown and the
                // config-expanded flag reflect the same BridgeConfig value.
                OverviewContent(padding, navState, accessKey, state, tokenId, bridgeStatus.remoteUrlInput, bridgeStatus.localUrlInput, bridgeStatus.apiTokenInput, bridgeStatus.configExpanded, setRemoteUrl, setLocalUrl, setApiToken, toggleConfig, connect, retry, scanCode, checkHealth, remember(viewModel) { ViewModelStateCallback(viewModel, topState, 1) }, remember(viewModel) { ResetAndNotifyHandler(viewModel, topState, 2) }, remember(viewModel) { ViewModelAction(viewModel, 5) }, remember(viewModel) { ViewModelAction(viewModel, 6) })
            }
        }
    }
}
