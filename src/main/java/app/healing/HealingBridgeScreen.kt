/*
 * Builds the bridge connection screen in Compose. It loads and repairs the stored bridge addresses
 * and token, pushes them into HealingBridge, and then shows either a setup screen or the
 * dashboard. Dashboard data comes from a set of produceState loaders keyed on the navigation state
 * and on two reload counters, so opening a panel or bumping a counter re-runs only the fetches
 * that depend on it. Manual entry and QR scans both end in one onConnect callback that persists
 * the pair and bumps every counter. Camera frames pass through decodeQrCode and parseBridgeQr on
 * one analysis thread, and a scan made from the dashboard waits in a confirmation dialog.
 */
package app.healing

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricManager
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import kotlinx.coroutines.flow.first
import org.json.JSONObject
import java.util.concurrent.Executors

/**
 * Takes an optional incident deep link and a callback that runs once that link has been copied
 * into the navigation state. The link stays pending while the screen is locked or no token is set.
 */
@Composable
fun HealingBridgeContent(
    launchTarget: IncidentDeepLink?,
    onLaunchTargetHandled: (() -> Unit)?
) {
    val context = LocalContext.current
    // Runs once per context. It reads the three stored URL entries and takes the legacy combined
    // entry for whichever split entry is blank. It replaces a blank or obsolete remote URL with a
    // fixed default and drops an unusable local URL. For example, if both split entries are blank
    // and the legacy entry holds two routes, both routes come from its parse and all three entries
    // are then rewritten.
    val bridgeConfigState = remember(context) {
        val sharedPreferences = context.getSharedPreferences("healing_bridge_prefs", Context.MODE_PRIVATE)
        val storedRemoteUrl = sharedPreferences.getString("bridge_remote_url", "") ?: ""
        val storedLocalUrl = sharedPreferences.getString("bridge_local_url", "") ?: ""
        val storedBridgeUrl = sharedPreferences.getString("bridge_url", "") ?: ""
        // The older single "bridge_url" entry holds both routes.
        val legacyUrls = HealingBridge.parseUrlPair(storedBridgeUrl)
        var remoteUrl = if (storedRemoteUrl.isBlank()) legacyUrls.first else storedRemoteUrl
        var localUrl: String? = if (storedLocalUrl.isBlank()) legacyUrls.second else storedLocalUrl
        if (remoteUrl.isBlank() || isObsoleteRemoteUrl(remoteUrl)) {
            remoteUrl = "https://app.skyrelay.example"
        }
        if (!localUrl.isNullOrBlank() && isUnusableLocalUrl(localUrl)) {
            localUrl = null
        }
        // A null or whitespace-only local URL becomes an empty string, so it compares equal to an
        // empty stored entry in the change check below.
        val normalizedLocalUrl = (localUrl ?: "").ifBlank { "" }
        val combinedUrl = HealingBridge.joinBridgeUrl(remoteUrl, normalizedLocalUrl)
        val savedToken = SecureTokenStore.getBridgeToken(context)
        // When no token has been saved, HealingBridge.DEFAULT_TOKEN stands in for it, so the
        // dashboard branch can open without a prior connect.
        val token = if (savedToken.isBlank()) HealingBridge.DEFAULT_TOKEN else savedToken
        // Preferences are written only when a repaired value differs from what was read, so an
        // unchanged setup causes no write on each new context.
        if (storedRemoteUrl != remoteUrl || storedLocalUrl != normalizedLocalUrl || storedBridgeUrl != combinedUrl) {
            sharedPreferences.edit()
                .putString("bridge_url", combinedUrl)
                .putString("bridge_remote_url", remoteUrl)
                .putString("bridge_local_url", normalizedLocalUrl)
                .apply()
        }
        // The combined URL is parsed again, so the state holds the split form that joinBridgeUrl
        // and parseUrlPair agree on rather than the raw inputs.
        val parsedUrls = HealingBridge.parseUrlPair(combinedUrl)
        val parsedLocalUrl = parsedUrls.second.ifBlank { "" }
        mutableStateOf(BridgeConfig(combinedUrl, token, parsedUrls.first, parsedLocalUrl, token, false))
    }
    val bridgeUrl = bridgeConfigState.value.url
    val token = bridgeConfigState.value.token

    // Biometric support is checked once for the life of this composition. The screen counts as
    // locked only when there is a token, weak biometrics are available, and no unlock has happened
    // since the last stop.
    val biometricAvailable = remember {
        BiometricManager.from(context)
            .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS
    }
    val unlocked = remember { mutableStateOf(false) }
    val locked = token.isNotBlank() && biometricAvailable && !unlocked.value

    val isForeground by AppForegroundState.isForeground.collectAsState()
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                // Every ON_STOP clears the unlock, so coming back from the background asks for
                // biometrics again when they are available.
                unlocked.value = false
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // This runs on every recomposition, before any effect below starts, so HealingBridge always
    // holds the current URL and token when a fetch begins.
    HealingBridge.setBaseUrls(bridgeUrl)
    HealingBridge.setApiToken(token)

    // Both the tick and the overview state are keyed on the token, so they start over whenever the
    // token changes.
    var refreshTick by remember(token) { mutableIntStateOf(0) }
    // The first value comes from the in-memory overview, then from the cache parsed in the current
    // format, then from the cache parsed in the legacy format, then from an empty list. The
    // dashboard therefore has content before the first fetch returns.
    val overviewState = remember(token) {
        mutableStateOf(
            HealingBridge.overview
                ?: readCachedOverview(HealingBridge.overviewCache, HealingBridge::parseOverview)
                ?: readLegacyOverview(HealingBridge.overviewCache)
                ?: OverviewState(emptyList())
        )
    }
    val overviewForeground by AppForegroundState.isForeground.collectAsState()
    // Refetches when the URL, token, tick or foreground flag changes, but only while the app is in
    // the foreground. A null result keeps the previous overview.
    LaunchedEffect(bridgeUrl, token, refreshTick, overviewForeground) {
        if (overviewForeground) {
            HealingBridge.fetchOverview(bridgeUrl)?.let { overviewState.value = it }
        }
    }
    // The snapshot is rebuilt when the overview or the tick changes. Its refresh callback
    // increments refreshTick, which restarts the fetch effect above.
    val overviewSnapshot = remember(overviewState.value, refreshTick) {
        OverviewSnapshot(overviewState.value) { refreshTick++ }
    }
    val overview = overviewSnapshot.overview

    val navState = remember { DashboardNavState() }
    val highlightedServerId = remember { mutableStateOf<String?>(null) }
    val showBridgeSettings = remember { mutableStateOf(false) }
    // detailsReloadKey restarts the server, service list, details and logs loaders.
    // sectionReloadKey restarts the override, processes, alerts and service detail loaders.
    var detailsReloadKey by remember { mutableIntStateOf(0) }
    var sectionReloadKey by remember { mutableIntStateOf(0) }

    // The navigation fields are copied into locals so the produceState keys and conditions below
    // read one consistent set of values during this composition.
    val selectedServerId = navState.selectedServerId
    val selectedServiceKey = navState.selectedServiceKey
    val detailTab = navState.detailTab
    val showMetrics = navState.metricsOpen
    val showLogs = navState.logsOpen
    val showProcesses = navState.processesOpen
    val showAlerts = navState.alertsOpen
    val showHistory = navState.historyOpen
    val logSource = navState.logSource
    val logFilter = navState.logFilter
    val pendingAction = navState.pendingAction

    LaunchedEffect(context) {
        HealingBridge.restoreSession(context)
    }

    // Because locked and token are keys, a link that arrives while the screen is locked is applied
    // as soon as the user unlocks. Its server becomes both selected and highlighted, and its
    // incident id becomes the pending action. The caller is then told, so it can clear the link.
    LaunchedEffect(launchTarget, locked, isForeground, token) {
        val target = launchTarget ?: return@LaunchedEffect
        if (locked || token.isBlank()) return@LaunchedEffect
        navState.selectedServerId = target.serverName
        highlightedServerId.value = target.serverName
        navState.pendingAction = target.incidentId
        onLaunchTargetHandled?.invoke()
    }

    // Each token change, including the first value and the default fallback, is passed to
    // HealingBridge and saved to the secure store by the next effect.
    LaunchedEffect(token) {
        HealingBridge.onTokenChanged(token)
    }

    LaunchedEffect(token) {
        SecureTokenStore.save(context, token)
    }

    // The notification permission is requested at runtime only from API 33, so the launcher exists
    // only there. Its result is ignored. The request is made whenever the token is non-blank and
    // the permission is not granted.
    if (Build.VERSION.SDK_INT >= 33) {
        val notificationPermissionLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { }
        LaunchedEffect(token) {
            if (token.isNotBlank() &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    // A produceState value is created once and kept across key changes, so each early return below
    // leaves the state at its last value. The initial value is used only when the state is first
    // created.
    val serverState = produceState<ServerState?>(null, selectedServerId, detailsReloadKey) {
        val id = selectedServerId ?: return@produceState
        value = HealingBridge.fetchServer(bridgeUrl, id)
    }

    // Refetches the selected server while any tab or panel is open, keyed on sectionReloadKey and
    // the panel flags. When it has a value, it takes precedence over serverState.
    val serverOverrideState = produceState<ServerState?>(
        null,
        selectedServerId,
        sectionReloadKey,
        detailTab,
        showMetrics,
        showLogs,
        showProcesses,
        showAlerts
    ) {
        val id = selectedServerId ?: return@produceState
        if (detailTab == null && !showMetrics && !showLogs && !showProcesses && !showAlerts) return@produceState
        value = HealingBridge.fetchServer(bridgeUrl, id)
    }

    // The service list is fetched only while no tab and no metrics, logs or processes panel is
    // open. Alerts do not block it. A null fetch keeps the previous list.
    val serviceListState = produceState(ServiceList(), selectedServerId, detailsReloadKey) {
        val id = selectedServerId ?: return@produceState
        if (detailTab != null || showMetrics || showLogs || showProcesses) return@produceState
        HealingBridge.fetchServices(bridgeUrl, id)?.let { value = it }
    }

    // Precedence order: the section refetch, then the base fetch, then the overview entry whose
    // name matches the selection.
    val serverForDetails = serverOverrideState.value
        ?: serverState.value
        ?: overview?.servers?.firstOrNull { it.name == selectedServerId }

    // Built locally from the best server known so far, so the details view is not empty before its
    // first fetch. It is null when no tab is open.
    val initialDetails = selectedServerId
        ?.takeIf { detailTab != null }
        ?.let { buildServerDetail(serverForDetails, it) }
    val detailsState = produceState(initialDetails, selectedServerId, detailTab, detailsReloadKey) {
        val id = selectedServerId ?: return@produceState
        if (detailTab == null) return@produceState
        // If the fetch fails, a locally built detail takes its place, so an open tab keeps showing
        // the last known data.
        value = HealingBridge.fetchDetails(bridgeUrl, id, detailTab) ?: buildServerDetail(serverForDetails, id)
    }

    // Counts openings. The counter goes up each time metrics are opened or the server changes
    // while they are open, and closing resets it to 0. For example, opening on server A gives 1,
    // switching to B gives 2, and closing gives 0. This lets metricsState refetch on every reopen.
    val metricsTick = produceState(0, showMetrics, selectedServerId) {
        value = if (showMetrics && selectedServerId != null) value + 1 else 0
    }
    val initialMetrics = selectedServerId
        ?.takeIf { showMetrics }
        ?.let { buildTopSummary(serverForDetails, it) }
    val metricsState = produceState(initialMetrics, selectedServerId, showMetrics, metricsTick.value) {
        val id = selectedServerId ?: return@produceState
        // A tick of 0 means metrics are closed or no server is selected, so nothing is fetched.
        if (!showMetrics || metricsTick.value == 0) return@produceState
        value = HealingBridge.fetchMetrics(bridgeUrl, id) ?: buildTopSummary(serverForDetails, id)
    }

    // Restarts when the log source changes. fetchLogs' result is assigned directly, so a null
    // result clears the logs, and the view below then falls back to locally built logs.
    val logsState = produceState<LogSnapshotState?>(null, selectedServerId, showLogs, logSource, detailsReloadKey) {
        val id = selectedServerId ?: return@produceState
        if (!showLogs) return@produceState
        value = HealingBridge.fetchLogs(bridgeUrl, id, logSource)
    }

    val processesState = produceState(ProcessList(), selectedServerId, showProcesses, sectionReloadKey) {
        val id = selectedServerId ?: return@produceState
        if (!showProcesses) return@produceState
        HealingBridge.fetchProcesses(bridgeUrl, id)?.let { value = it }
    }

    val alertsState = produceState(AlertList(), selectedServerId, showAlerts, sectionReloadKey) {
        val id = selectedServerId ?: return@produceState
        if (!showAlerts) return@produceState
        HealingBridge.fetchAlerts(bridgeUrl, id)?.let { value = it }
    }

    // The preferred route is the first split URL, or the loopback address when there is none. The
    // first message covers a loopback active route while another route is preferred. The second
    // covers any other mismatch that HealingBridge reports as a fallback. Otherwise the message
    // names the active URL alone.
    val preferredUrl = splitUrls(bridgeUrl, false).firstOrNull() ?: "http://127.0.0.1:18080"
    val activeUrl = normalizeBaseUrl(HealingBridge.activeBaseUrl)
    val routeMessage = if (activeUrl == "http://127.0.0.1:18080" && preferredUrl != "http://127.0.0.1:18080") {
        "\u0410\u043a\u0442\u0438\u0432\u043d\u044b\u0439 \u043c\u0430\u0440\u0448\u0440\u0443\u0442: 127.0.0.1:18080 \u0447\u0435\u0440\u0435\u0437 adb reverse (fallback)."
    } else if (activeUrl != preferredUrl && HealingBridge.usingFallback) {
        "\u0410\u043a\u0442\u0438\u0432\u043d\u044b\u0439 \u043c\u0430\u0440\u0448\u0440\u0443\u0442: $activeUrl (fallback)."
    } else if (activeUrl == preferredUrl) {
        "\u0410\u043a\u0442\u0438\u0432\u043d\u044b\u0439 \u043c\u0430\u0440\u0448\u0440\u0443\u0442: $activeUrl."
    } else {
        "\u0410\u043a\u0442\u0438\u0432\u043d\u044b\u0439 \u043c\u0430\u0440\u0448\u0440\u0443\u0442: $activeUrl."
    }

    // Bridge scanned while already connected; waits for confirmation.
    val pendingBridgeSwitch = remember { mutableStateOf<Pair<String, String>?>(null) }

    // Saves the token, splits the URL and writes all three preference entries. Replacing the
    // config state recomposes the screen with the new URL and token. It marks the screen unlocked
    // so a fresh connection is not stopped by biometrics. It then bumps both reload counters and
    // the overview tick, so every loader refetches.
    val onConnect: (String, String) -> Unit = { url, newToken ->
        SecureTokenStore.save(context, newToken)
        val (remote, local) = HealingBridge.parseUrlPair(url)
        context.getSharedPreferences("healing_bridge_prefs", Context.MODE_PRIVATE).edit()
            .putString("bridge_url", url).putString("bridge_remote_url", remote).putString("bridge_local_url", local).apply()
        bridgeConfigState.value = bridgeConfigState.value.copy(url = url, token = newToken)
        unlocked.value = true
        detailsReloadKey++
        sectionReloadKey++
        overviewSnapshot.refresh()
    }

    // Coming to the foreground clears every notification the app has posted.
    LaunchedEffect(isForeground) {
        if (isForeground) {
            NotificationManagerCompat.from(context).cancelAll()
        }
    }

    // When the app returns to the foreground or the selection changes, the overview is refreshed,
    // and server details reload if a server is selected.
    LaunchedEffect(selectedServerId, isForeground) {
        if (isForeground) {
            overviewSnapshot.refresh()
            if (selectedServerId != null) {
                detailsReloadKey++
            }
        }
    }

    // Any change of selection, tab, metrics, logs or service bumps the section counter, which
    // restarts the section loaders with fresh data.
    LaunchedEffect(selectedServerId, detailTab, showMetrics, showLogs, selectedServiceKey) {
        if (selectedServerId != null) {
            sectionReloadKey++
        }
    }

    // A server is reported as focused only while a detail tab or metrics are open; otherwise null
    // is sent.
    LaunchedEffect(selectedServerId, detailTab, showMetrics) {
        HealingBridge.setFocusedServer(bridgeUrl, selectedServerId?.takeIf { detailTab != null || showMetrics })
    }

    // Uses the same precedence as serverForDetails, recomputed from the latest state values.
    val server = serverOverrideState.value
        ?: serverState.value
        ?: overview?.servers?.firstOrNull { it.name == selectedServerId }
    // A non-empty fetched service list replaces the profile's workloads. An empty list leaves the
    // server as it came from the overview or server fetch.
    val displayedServer = if (server != null && serviceListState.value.items.isNotEmpty()) {
        server.copy(profile = server.profile.copy(workloads = serviceListState.value.items))
    } else {
        server
    }
    // Each open panel falls back to content built locally from the server when its fetch has not
    // produced a value yet.
    val details = if (detailTab != null && server != null) {
        detailsState.value ?: buildServerDetail(server, server.name)
    } else {
        null
    }
    val logs = if (showLogs && server != null) {
        logsState.value ?: buildWarmLogs(server, navState.selectedServiceKey, logSource)
    } else {
        null
    }
    val metrics = if (showMetrics && server != null) {
        metricsState.value ?: buildTopSummary(server, server.name)
    } else {
        null
    }
    // The selected service is matched by serviceKey among the displayed workloads. The dedicated
    // fetch below takes precedence when it finds the same key.
    val selectedService = displayedServer?.profile?.workloads?.firstOrNull { serviceKey(it) == selectedServiceKey }

    val serviceDetailsState = produceState(ServiceList(), selectedServerId, selectedServiceKey, sectionReloadKey) {
        val id = selectedServerId ?: return@produceState
        if (selectedServiceKey == null) return@produceState
        HealingBridge.fetchServices(bridgeUrl, id)?.let { value = it }
    }
    val selectedServiceDetails = serviceDetailsState.value.items.firstOrNull { serviceKey(it) == selectedServiceKey }

    // Confirming clears the pending pair and then connects; dismissing or cancelling only clears
    // it.
    val pendingSwitch = pendingBridgeSwitch.value
    if (pendingSwitch != null) {
        val switchUrl = pendingSwitch.first
        val switchToken = pendingSwitch.second
        AlertDialog(
            onDismissRequest = { pendingBridgeSwitch.value = null },
            confirmButton = {
                TextButton(onClick = {
                    pendingBridgeSwitch.value = null
                    onConnect(switchUrl, switchToken)
                }) {
                    Text("Подключить")
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingBridgeSwitch.value = null }) {
                    Text("Отмена")
                }
            },
            title = { Text("Сменить подключение?") },
            text = { Text(switchUrl) },
            containerColor = Color(0xFF1A1A1A)
        )
    }

    Surface(modifier = Modifier.fillMaxSize(), color = Color.Black) {
        // With a blank token, both scans and manual entry connect at once. On the dashboard, scans
        // go through the pending confirmation instead.
        if (token.isBlank()) {
            BridgeSetupScreen(
                contentPadding = PaddingValues(0.dp),
                onScanned = onConnect,
                onConnect = onConnect
            )
        } else {
            HealingDashboard(
                locked = locked,
                onUnlocked = { unlocked.value = true },
                navState = navState,
                isForeground = isForeground,
                showBridgeSettings = showBridgeSettings,
                highlightedServerId = highlightedServerId,
                historyOpen = showHistory,
                pendingAction = pendingAction,
                overview = overviewSnapshot,
                server = displayedServer,
                details = details,
                metrics = metrics,
                logs = logs,
                processes = processesState.value,
                alerts = alertsState.value,
                selectedService = selectedServiceDetails ?: selectedService,
                bridgeConfig = bridgeConfigState.value,
                routeMessage = routeMessage,
                onConnect = onConnect,
                onBridgeScanned = { url, scannedToken -> pendingBridgeSwitch.value = url to scannedToken },
                onReloadDetails = { detailsReloadKey++ },
                onReloadSections = { sectionReloadKey++ }
            )
        }
    }
}

/**
 * Shows a full-screen camera preview and reports the first bridge QR code it reads as a URL and a
 * token.
 */
@Composable
fun QrScannerDialog(onResult: (String, String) -> Unit, onDismiss: () -> Unit) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Set on the analysis thread when a valid code is read; it stops later frames from reporting
    // again.
    var handled by remember { mutableStateOf(false) }
    // One analysis thread per dialog; it is shut down in onDispose below.
    val analysisExecutor = remember { Executors.newSingleThreadExecutor() }
    val context = LocalContext.current
    DisposableEffect(Unit) {
        // The single analysis thread lives only as long as the dialog is in composition.
        // Closing the dialog also releases the camera bound below.
        onDispose { analysisExecutor.shutdown(); releaseCamera(context) }
    }
    // Waits until a scan is handled, then dismisses the dialog. After a successful scan, onDismiss
    // runs as well as onResult.
    LaunchedEffect(Unit) {
        snapshotFlow { handled }.first { it }
        onDismiss()
    }
    Dialog(onDismissRequest = onDismiss) {
        Box(modifier = Modifier.fillMaxSize()) {
            AndroidView(
                factory = { viewContext ->
                    val previewView = PreviewView(viewContext)
                    val providerFuture = ProcessCameraProvider.getInstance(viewContext)
                    providerFuture.addListener({
                        // The listener runs on the main executor after the future completes, so
                        // get() does not block here.
                        val provider = providerFuture.get()
                        val preview = Preview.Builder().build().also {
                            it.setSurfaceProvider(previewView.surfaceProvider)
                        }
                        // KEEP_ONLY_LATEST drops frames while one is being decoded, so no queue
                        // builds up on the single analysis thread.
                        val analysis = ImageAnalysis.Builder()
                            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                            .build()
                        analysis.setAnalyzer(analysisExecutor) { image ->
                            val text = decodeQrCode(image)
                            // The frame is closed right after decoding and before parsing, so the
                            // camera can deliver the next frame; a frame left open would stall the
                            // analysis.
                            image.close()
                            val parsed = text?.let { parseBridgeQr(it) }
                            if (parsed != null && !handled) {
                                handled = true
                                // The result is posted to the view's thread, so onResult and the
                                // state changes it makes run on the main thread.
                                previewView.post { onResult(parsed.first, parsed.second) }
                            }
                        }
                        // The camera provider is shared by the whole process, so earlier bindings
                        // are released before the preview and analysis are bound to this
                        // lifecycle. Binding throws on a device without a back camera; the
                        // preview then stays empty, as in CameraBindTask.
                        try {
                            provider.unbindAll()
                            provider.bindToLifecycle(
                                lifecycleOwner,
                                CameraSelector.DEFAULT_BACK_CAMERA,
                                preview,
                                analysis
                            )
                        } catch (e: IllegalArgumentException) {
                            Log.w("QrScannerDialog", "camera binding failed", e)
                        }
                    }, ContextCompat.getMainExecutor(viewContext))
                    previewView
                },
                modifier = Modifier.fillMaxSize()
            )
            TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.TopEnd)) {
                Text("Закрыть")
            }
        }
    }
}

/**
 * errorMessage defaults to null, and the error box is drawn only when a message is given.
 */
@Composable
private fun BridgeSetupScreen(
    contentPadding: PaddingValues,
    onScanned: (String, String) -> Unit,
    onConnect: (String, String) -> Unit,
    errorMessage: String? = null
) {
    val context = LocalContext.current
    var showScanner by remember { mutableStateOf(false) }
    var showManualEntry by remember { mutableStateOf(false) }
    var urlInput by remember { mutableStateOf("") }
    var tokenInput by remember { mutableStateOf("") }
    // A granted permission opens the scanner; a denial leaves the screen as it is.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            showScanner = true
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(contentPadding)
            .background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 32.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            AppLogo(size = 104)
            Text(
                text = "SkyRelay",
                color = StatusTheme.normalColor,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                style = MaterialTheme.typography.headlineMedium
            )
            Text(
                text = "\u041c\u043e\u043d\u0438\u0442\u043e\u0440\u0438\u043d\u0433 \u0438 \u0441\u0430\u043c\u043e\u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u0432",
                color = StatusTheme.warningColor,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium
            )
            if (errorMessage != null) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(StatusTheme.criticalColor.copy(alpha = 0.12f))
                        .border(1.dp, StatusTheme.criticalColor.copy(alpha = 0.45f), RoundedCornerShape(12.dp))
                        .padding(horizontal = 16.dp, vertical = 12.dp)
                ) {
                    Text(
                        text = errorMessage,
                        color = StatusTheme.criticalColor,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            Spacer(modifier = Modifier.height(16.dp))
            // Opens the scanner at once if the camera permission is already granted; otherwise it
            // requests the permission, and the launcher opens the scanner on grant.
            Button(
                onClick = {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                        PackageManager.PERMISSION_GRANTED
                    ) {
                        showScanner = true
                    } else {
                        cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = StatusTheme.lowColor, contentColor = Color.Black)
            ) {
                Text("Сканировать QR-код")
            }
            Text(
                text = "\u041e\u0442\u043a\u0440\u043e\u0439\u0442\u0435 \u0434\u0430\u0448\u0431\u043e\u0440\u0434 \u043d\u0430 \u043a\u043e\u043c\u043f\u044c\u044e\u0442\u0435\u0440\u0435 \u0438 \u043e\u0442\u0441\u043a\u0430\u043d\u0438\u0440\u0443\u0439\u0442\u0435 QR-\u043a\u043e\u0434 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f",
                color = StatusTheme.warningColor.copy(alpha = 0.6f),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall
            )
            Button(
                onClick = { showManualEntry = !showManualEntry },
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = StatusTheme.warningColor)
            ) {
                Text(if (showManualEntry) "Скрыть ручной ввод" else "Ввести вручную")
            }
            if (showManualEntry) {
                OutlinedTextField(
                    value = urlInput,
                    onValueChange = { urlInput = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("URL") },
                    placeholder = { Text("https://") },
                    singleLine = true,
                    colors = StatusTheme.textFieldColors()
                )
                OutlinedTextField(
                    value = tokenInput,
                    onValueChange = { tokenInput = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Token") },
                    singleLine = true,
                    colors = StatusTheme.textFieldColors()
                )
                // Connect is enabled only when both fields hold non-blank text. The inputs are
                // passed on untrimmed.
                val canConnect = !urlInput.isBlank() && !tokenInput.isBlank()
                Button(
                    onClick = { onConnect(urlInput, tokenInput) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = canConnect,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = StatusTheme.lowColor, contentColor = Color.Black)
                ) {
                    Text("Подключиться")
                }
            }
        }
    }

    // A result closes the scanner and forwards the pair. Dismissing only closes it.
    if (showScanner) {
        QrScannerDialog(
            onResult = { url, scannedToken ->
                showScanner = false
                onScanned(url, scannedToken)
            },
            onDismiss = { showScanner = false }
        )
    }
}

/**
 * Reads only the first image plane as luminance and returns the QR text, or null. The buffer is
 * duplicated and rewound, so the copy starts at byte 0 without moving the image's own buffer
 * position.
 */
internal fun decodeQrCode(image: ImageProxy): String? {
    val plane = image.planes.firstOrNull() ?: return null
    val buffer = plane.buffer.duplicate()
    buffer.rewind()
    val size = buffer.remaining()
    val bytes = ByteArray(size)
    buffer.get(bytes)
    val rowStride = plane.rowStride
    val width = image.width
    val height = image.height
    // Only the luminance plane is read; it must hold every row of the frame.
    if (rowStride < width || size < (height - 1) * rowStride + width) return null
    // Passing the row stride as the data width lets the source skip each row's padding while
    // cropping to the image width.
    val source = PlanarYUVLuminanceSource(bytes, rowStride, height, 0, 0, width, height, false)
    val bitmap = BinaryBitmap(HybridBinarizer(source))
    // Any decode failure, including the case where no code is found, becomes null, so the analyzer
    // simply waits for the next frame.
    return runCatching {
        QRCodeReader().decode(bitmap, mapOf(DecodeHintType.TRY_HARDER to true)).text
    }.getOrNull()
}

/**
 * Expects a JSON object with "url" and "token" fields. The URL must pass sanitizeBridgeUrl, and
 * the token is trimmed and must not be blank. Text that is not JSON, a rejected URL or a missing
 * token gives null, so such frames are ignored by the scanner.
 */
internal fun parseBridgeQr(text: String): Pair<String, String>? {
    return try {
        val json = JSONObject(text)
        val url = sanitizeBridgeUrl(json.optString("url", "")) ?: return null
        val token = json.optString("token", "").trim()
        if (token.isBlank()) null else url to token
    } catch (e: Exception) {
        null
    }
}
