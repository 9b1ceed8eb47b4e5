/*
 * Renders one of four report sections as a composable function object, choosing the section by
 * kind and casting the untyped payload and context to that section's data and callback. Kind 0
 * draws a red action button, 1 a list of incidents to acknowledge, 2 the recent agent events with
 * a history link, and any other kind the node's services with a running count. Each click handler
 * is built with remember, so recomposition reuses it until its keys change.
 */
package app.healing

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * payload and context must hold the types the chosen kind branch casts them to; a mismatch throws
 * ClassCastException at the function or list cast, while list element types are not checked until
 * an element is used.
 */
class ReportContent(val payload: Any?, val kind: Int, val context: Any?) : @Composable () -> Unit {
    /**
     * Builds the events section: open becomes payload and events becomes context, matching the
     * casts in the kind 2 branch.
     */
    constructor(events: List<ReportEvent>, open: () -> Unit) : this(open, 2, events)

    @Composable
    override fun invoke() {
        when (kind) {
            0 -> {
                    val onClick = payload as () -> Unit
                    val state = context as MutableState<Boolean>
                    // The handler is rebuilt only when onClick changes, so recompositions pass the
                    // same instance to Button.
                    val handler = remember(onClick) { ActionRunner(onClick, 1, state) }
                    Button(
                        onClick = handler,
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF6B6B), contentColor = Color.White),
                        content = ButtonContents.dangerLabel
                    )
            }

            1 -> {
                    val items = payload as List<IncidentState>
                    val onAck = context as (IncidentState) -> Unit
                    Column(
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        SectionTitle("Требует внимания")
                        for (item in items) {
                            // Keyed on both callback and item, so each card keeps its own wrapper
                            // bound to that incident.
                            val onAcknowledge = remember(onAck, item) { ActionWrapper(onAck, item, 0) }
                            IncidentCard(state = item, onAcknowledge = onAcknowledge)
                        }
                    }
            }

            2 -> {
                    val open = payload as () -> Unit
                    val rs = context as List<ReportEvent>
                    Column(
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            SectionTitle("Что делал агент")
                            val onOpen = remember(open) { ActionWrapper(21, open) }
                            Text(
                                "Вся история →",
                                modifier = Modifier
                                    .clip(RoundedCornerShape(8.dp))
                                    .clickable(onClick = onOpen)
                                    .padding(horizontal = 8.dp),
                                color = StatusTheme.lowColor,
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.labelMedium
                            )
                        }
                        // An empty event list shows a placeholder line instead of an empty column.
                        if (rs.isEmpty()) {
                            Text("Свежих событий нет.", color = StatusTheme.warningColor, style = MaterialTheme.typography.bodySmall)
                        } else {
                            for (re in rs) ShowEventItem(re)
                        }
                    }
            }

            else -> {
                    // Any kind other than 0, 1 or 2 lands here, so payload must be a ServerState
                    // and context a two-argument function.
                    val ss = payload as ServerState
                    val onOpenLogs = context as Function2<*, *, *>
                    val workloads = ss.profile.workloads
                    val total = workloads.size
                    // Counts the workloads whose status isActiveStatus accepts; with three
                    // workloads of which two are active, the header reads 2/3.
                    val running = workloads.count { isActiveStatus(it.status) }
                    Column(
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            SectionTitle("Сервисы на ноде")
                            // The count is hidden when there are no workloads, leaving only the
                            // empty-state text below.
                            if (workloads.isNotEmpty()) Text(
                                "${running}/$total работают",
                                color = StatusTheme.warningColor,
                                fontFamily = FontFamily.Monospace,
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                        if (workloads.isEmpty()) {
                            Text("Сервисы на этой ноде пока не обнаружены.", color = StatusTheme.warningColor, style = MaterialTheme.typography.bodySmall)
                        } else {
                            Text("Нажми на сервис — откроются его логи.", color = StatusTheme.warningColor, style = MaterialTheme.typography.labelSmall)
                            // Active workloads come first, then by case-insensitive name: b
                            // active, A inactive, a active sort as a, b, A.
                            for (sw in workloads.sortedWith(compareBy<WorkloadState> { if (isActiveStatus(it.status)) 0 else 1 }.thenBy { it.name.lowercase() })) {
                                // Keyed on the callback and workload, so each row's handler stays
                                // bound to its own service across recompositions.
                                val onClick = remember(onOpenLogs, sw) { ActionRunner(onOpenLogs, 9, sw) }
                                ServiceRow(sw, onClick)
                            }
                        }
                    }
            }
        }
    }
}
