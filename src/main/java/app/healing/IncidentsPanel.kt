/*
 * Renders the card of incidents that wait for operator approval, with checkable rows, a confirm
 * dialog and a filter toggle. Selection is stored as incident keys in selectedIds, so toggling a
 * row changes the list and recomposes every label and row that reads it. The flow runs like this:
 * the user checks rows, then the primary button opens the dialog, and the dialog's confirm button
 * gets the dialog, approving, note, filter and selection states plus onBulkProgress to carry out
 * the approval. Whether the card is empty depends on incidents, while the rows and the selection
 * are built from items.
 */
package app.healing

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

class IncidentsPanel(
    val incidents: List<Pair<ServerState, IncidentState>>,
    val selectedIds: SnapshotStateList<String>,
    val items: List<Pair<ServerState, IncidentState>>,
    val noteText: MutableState<String?>,
    val sheetOpen: MutableState<Boolean>,
    val confirmAction: CoroutineScope,
    val onDismiss: () -> Unit,
    val approving: MutableState<Boolean>,
    val showAllSelected: MutableState<Boolean>,
    val rowActions: (ServerState, IncidentState) -> Unit,
    val rowState: MutableIntState,
    // Each step of the bulk approval (ProgressUpdateLambda): done, total and the incident.
    val onBulkProgress: (Int, Int, String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(StatusTheme.successColor)
                .border(1.dp, Color(0x14FFFFFF), RoundedCornerShape(12.dp))
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (incidents.isEmpty()) {
                SectionHeader(
                    "ИНЦИДЕНТЫ",
                    "Сейчас нет инцидентов, ожидающих решения оператора.",
                    Modifier.fillMaxWidth(),
                )
            } else {
                val noteText = noteText.value ?: if (selectedIds.isEmpty()) "Агент предлагает рискованный фикс и ждёт вашего одобрения. Отметьте инциденты и подтвердите." else "Выбрано ${selectedIds.size} инцидентов."
                SectionHeader("ИНЦИДЕНТЫ", noteText, Modifier.fillMaxWidth())
                // Recomputed on each recomposition from items, so selected keys that match no
                // incident in items are left out of the approval.
                val selectedIncidents = items.filter { selectedIds.contains(incidentKey(it.second)) }
                // The dialog is shown only while a selection exists. If the selection empties
                // while sheetOpen stays true, the dialog reappears as soon as something is
                // selected again.
                if (sheetOpen.value && selectedIncidents.isNotEmpty()) {
                    AlertDialog(
                        onDismissRequest = { sheetOpen.value = false },
                        confirmButton = {
                            ApproveConfirmButton(
                                onDismiss,
                                confirmAction,
                                sheetOpen,
                                approving,
                                this@IncidentsPanel.noteText,
                                showAllSelected,
                                selectedIds,
                                selectedIncidents,
                                onBulkProgress,
                            )
                        },
                        dismissButton = { DismissDialogButton(sheetOpen) },
                        title = { ApproveDialogTitle() },
                        text = { SelectedIncidentsText(selectedIncidents) },
                    )
                }
                val primaryLabel = if (approving.value) "Одобряем..." else "Разрешить действие"
                // Taps are ignored while an approval is running or when nothing is selected, so a
                // second dialog can't start during the first approval.
                val onClick = {
                    if (selectedIncidents.isNotEmpty() && !approving.value) {
                        sheetOpen.value = true
                    }
                }
                // The label reads "Все" when showAllSelected is true. The second button only flips
                // the flag, and the flag is also handed to the confirm button.
                val secondaryLabel = if (showAllSelected.value) "Все" else "Только выбранные"
                SectionButton(
                    primaryLabel,
                    onClick,
                    secondaryLabel,
                    { showAllSelected.value = !showAllSelected.value },
                )
                // Only the first 20 incidents are listed as rows.
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // With 25 items, rows exist only for the first 20. Keys of later incidents
                    // that are already selected still count in selectedIncidents and are approved.
                    for ((node, incident) in items.take(20)) {
                        val checked = selectedIds.contains(incidentKey(incident))
                        IncidentRow(
                            node,
                            incident,
                            checked,
                            {
                                // The toggle works by key, so incidents that share a key are
                                // checked and unchecked together.
                                val key = incidentKey(incident)
                                if (selectedIds.contains(key)) selectedIds.remove(key) else selectedIds.add(key)
                            },
                            {
                                rowActions(node, incident)
                                // The counter goes up on every row action, even repeated taps on
                                // the same row, so readers of rowState always see a new value.
                                rowState.intValue = rowState.intValue + 1
                            },
                        )
                    }
                }
            }
        }
    }
}
