/*
 * Composes a report's send section: a title, a row of two action buttons, and the current report
 * text below them when one is set. Both button handlers are remembered, so recomposition reuses
 * them until an input they were built from changes.
 */
package app.healing

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

class ReportActionsContent(
    private val context: Context,
    private val report: ServerState,
    private val title: String,
    private val reportText: MutableState<String?>,
    private val navigator: CoroutineScope,
    private val actions: ReportState,
) {
    @Composable
    operator fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            SectionTitle("Отправить отчёт")
            // Keyed on the four inputs this handler is built from, so a new report, title or text
            // state rebuilds it.
            val copyAction = remember(context, report, title, reportText) {
                ContextActionLambda(context, report, title, reportText, 3)
            }
            // Keyed on the five inputs passed to this handler, so a changed scope, report or
            // actions object rebuilds it.
            val shareAction = remember(navigator, report, actions, context, reportText) {
                ScopedActionLambda(navigator, report, actions, context, reportText, 3)
            }
            ActionButtonsRow("Копировать", copyAction, "Поделиться", shareAction)
            // While the state holds null, nothing is drawn here.
            reportText.value?.let { text ->
                Text(text, color = MutedTextColor, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
