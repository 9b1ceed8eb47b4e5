/*
 * Renders a column with two navigation entries for manual node operations and automation, a share
 * button and, once an export exists, a section showing the exported text. The share button passes
 * the handler, node, incident, context and the shared exportedText state to shareAction. The
 * export section's visibility depends only on whether exportedText holds a non-null value.
 */
package app.healing

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class ActionsPanel(
    val onActions: () -> Unit,
    val onAutomation: () -> Unit,
    val shareHandler: ExportShareHandler,
    val node: ServerState,
    val incident: IncidentState,
    val context: Context,
    val exportedText: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            ShowCheckItems(
                listOf(
                    DetailActionItem(
                        "Действия",
                        "Ручные операции на ноде — обновления, сеть, агент",
                        onActions
                    ),
                    DetailActionItem(
                        "Автоматизация",
                        "Подтверждения и авто-режим",
                        onAutomation
                    )
                ),
                Modifier.fillMaxWidth()
            )
            SectionButton(
                "Поделиться",
                { shareAction(shareHandler, node, incident, context, exportedText) }
            )
            // Reading the state inside the composable subscribes it, so setting exportedText later
            // recomposes the panel and shows or hides the section.
            val value = exportedText.value
            if (value != null) {
                SectionHeader("ЭКСПОРТ", value, Modifier.fillMaxWidth())
            }
        }
    }
}
