/*
 * Draws the fleet dashboard as one scrolling list. The list shows the bridge status rows, one card
 * per server, the incident, export and admin sections, and an expandable bridge settings form. All
 * state is owned by the caller: inputs arrive as values and every change goes back through the
 * callbacks. The only local state is whether the QR scanner is open. Server cards are keyed by
 * name, and cards for servers whose agent reports a message are dimmed with a shared alpha layer.
 */
package app.healing

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The fleet dashboard: the bridge's status, every server with its health, group and latest
 * incident, the admin entries for an admin token, and the bridge settings.
 */
@Composable
fun OverviewContent(
    padding: PaddingValues,
    overview: OverviewState,
    routeMessage: String,
    bridge: BridgeStatusState,
    bridgeUrl: String,
    remoteUrlInput: String,
    localUrlInput: String,
    apiTokenInput: String,
    configExpanded: Boolean,
    setRemoteUrl: (String) -> Unit,
    setLocalUrl: (String) -> Unit,
    setApiToken: (String) -> Unit,
    toggleConfig: () -> Unit,
    connect: () -> Unit,
    retry: () -> Unit,
    disconnect: () -> Unit,
    refresh: () -> Unit,
    clearMessage: () -> Unit,
    openServer: (Any?, Any?) -> Unit,
    openUpdates: () -> Unit,
    openLogSearch: () -> Unit,
) {
    // Local to this screen, so the scanner closes when the screen leaves composition.
    var scanning by remember { mutableStateOf(false) }
    if (scanning) {
        // The scan result goes to whatever handler LocalBridgeScan provides here, not to
        // setRemoteUrl or setApiToken.
        val onScanned = LocalBridgeScan.current
        // Both a result and a dismiss clear the flag. A result closes the dialog before the URL
        // and token are passed on.
        QrScannerScreenDialog(onResult = { url, token -> scanning = false; onScanned(url, token) }, onDismiss = { scanning = false })
    }
    // One fixed-alpha layer for every server whose agent does not answer: its card is the last snapshot.
    val silent = remember { graphicsLayerAlpha(0.6f) }
    // The title argument is "Флот". The content below is built with item and items calls.
    ScreenColumn(padding, "Флот", null) {
        item { ConnectionSection(PaddingValues(0.dp)) }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Only the exact status "ok" gets the ok color. A blank status shows "нет данных"
                // in the warning color.
                InfoRow("МОСТ", bridge.status.ifBlank { "нет данных" }, healthColor(if (bridge.status == "ok") "ok" else "warning"))
                InfoRow("ВЕРСИЯ", bridge.version)
                InfoRow("НОД", bridge.targetsCount.toString())
                InfoRow("АДРЕС", bridgeUrl)
                val route = routeStateUi(routeMessage)
                InfoRow("МАРШРУТ", route.label, route.color)
                Text(route.message, color = route.color, style = MaterialTheme.typography.bodySmall)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = refresh) { Text("Обновить", color = StatusTheme.lowColor) }
                    // The update and log search entries appear only when the bridge reports an
                    // admin actor.
                    if (HealingBridge.actorIsAdmin) {
                        TextButton(onClick = openUpdates) { Text("Обновления", color = StatusTheme.lowColor) }
                        TextButton(onClick = openLogSearch) { Text("Поиск по логам", color = StatusTheme.lowColor) }
                    }
                }
            }
        }
        // An empty fleet shows a hint row in place of the server cards.
        if (overview.servers.isEmpty()) {
            item { PlainText("Серверов пока нет: мост ещё не ответил.", StatusTheme.warningColor) }
        }
        // Keyed by server name (ItemLabelMapper kind 0); every card is of one content type.
        val servers = overview.servers
        // The key lambda is built once and reused for every index.
        val serverKey = ItemLabelMapper(0)
        // Compose requires lazy list keys to be unique, so two servers must not map to the same
        // key.
        items(servers.size, key = { serverKey(it, servers[it]) }, contentType = ListIndexLambda(0, servers)) { index ->
            val server = servers[index]
            // Opened from its card, a server gets no incident (null); the incidents section passes
            // the chosen incident instead.
            ServerCard(server, silent) { openServer(server, null) }
        }
        item { FleetIncidentsSection(overview, refresh) { server, incident -> openServer(server, incident) } }
        item { FleetExportSection(overview) }
        // The admin section is present only for an admin actor.
        if (HealingBridge.actorIsAdmin) item { FleetAdminSection(overview) }
        item {
            TextButton(onClick = toggleConfig) {
                Text(if (configExpanded) "Скрыть настройки моста" else "Настройки моста", color = StatusTheme.lowColor)
            }
        }
        // The settings open and close animated (VisibleContent) on a card of their own (WrappedContent).
        item {
            VisibleContent(configExpanded) {
                WrappedContent {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(remoteUrlInput, setRemoteUrl, Modifier.fillMaxWidth(), label = { Text("URL моста") }, singleLine = true, colors = StatusTheme.textFieldColors())
                    OutlinedTextField(localUrlInput, setLocalUrl, Modifier.fillMaxWidth(), label = { Text("Локальный URL") }, singleLine = true, colors = StatusTheme.textFieldColors())
                    OutlinedTextField(apiTokenInput, setApiToken, Modifier.fillMaxWidth(), label = { Text("Токен") }, singleLine = true, colors = StatusTheme.textFieldColors())
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Save calls connect, which uses the current field values held by the
                        // caller.
                        Button(onClick = connect, colors = ButtonDefaults.buttonColors(containerColor = StatusTheme.lowColor, contentColor = Color.Black)) { Text("Сохранить") }
                        // Opening the scanner only sets the local flag; the dialog itself is drawn
                        // at the top of this function.
                        TextButton(onClick = { scanning = true }) { Text("QR-код", color = StatusTheme.lowColor) }
                        TextButton(onClick = disconnect) { Text("Отключиться", color = StatusTheme.lowColor) }
                        TextButton(onClick = retry) { Text("Повторить", color = StatusTheme.lowColor) }
                    }
                }
                }
            }
        }
    }
}

@Composable
private fun ServerCard(server: ServerState, silent: (GraphicsLayerScope) -> Unit, onClick: () -> Unit) {
    // The dimming layer is added only when the agent summary carries a non-blank message.
    // Otherwise the modifier chain has no graphics layer.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (server.summary.agent.message.isNotBlank()) Modifier.graphicsLayer(silent) else Modifier)
            .background(Color.White.copy(alpha = 0.05f), RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(server.name, color = StatusTheme.normalColor, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Text(server.health.uppercase(), color = healthColor(server.health), style = MaterialTheme.typography.labelMedium)
        }
        Text("группа: ${server.group.ifBlank { "—" }}", color = StatusTheme.warningColor, style = MaterialTheme.typography.bodySmall)
        // The incident shows its summary, or its problem class when the summary is blank.
        server.lastIncident?.let { incident ->
            Text(incident.summary.ifBlank { incident.problemClass }, color = StatusTheme.highColor, style = MaterialTheme.typography.bodySmall)
        }
        // The freshness line appears only when there is a label to show.
        if (server.freshness.label.isNotBlank()) {
            Text("${StatusTheme.formatMode(server.freshness.mode)} · ${server.freshness.label}", color = StatusTheme.warningColor, style = MaterialTheme.typography.labelSmall)
        }
    }
}
