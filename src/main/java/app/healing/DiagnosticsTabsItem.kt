/*
 * Builds a lazy-list item: a rounded, bordered card of five action tiles laid out two per row,
 * followed by a full-width footer button. Each tile's callback comes from the constructor. The
 * logs tile alone wraps onDismiss in a BoundCallback, while the other tiles pass their lambdas
 * through as given. ButtonLabelTabs lays out the tiles and FooterButton shows the footer. Content
 * must be called inside a LazyItemScope, since it is declared as that scope's extension.
 */
package app.healing

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Holds the callbacks without calling them; Content only hands them to the tiles and the footer.
 */
class DiagnosticsTabsItem(
    val backgroundColor: Color,
    val onDismiss: Function2<*, *, *>,
    val servicesContent: () -> Unit,
    val actionsContent: () -> Unit,
    val reportContent: () -> Unit,
    val graphsContent: () -> Unit,
    val footer: () -> Unit
) {

    @Composable
    fun LazyItemScope.Content() {
        // The card and the border share the same 12 dp corner shape, so the outline follows the
        // clipped background. The border colour is white at alpha 0x14, about 8%.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(backgroundColor)
                .border(1.dp, Color(0x14FFFFFF), RoundedCornerShape(12.dp))
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Keyed on onDismiss, so the wrapper is rebuilt only when a different onDismiss
            // arrives and stays stable across recompositions.
            val logsAction = remember(onDismiss) { BoundCallback(3, onDismiss) }
            // List order sets the layout: the tiles pair up as Логи with Сервисы and Действия with
            // Отчёт, and Графики sits alone on the last row.
            ButtonLabelTabs(
                listOf(
                    DetailActionItem(
                        title = "Логи",
                        subtitle = "Последние сообщения и ошибки",
                        onExecute = logsAction
                    ),
                    DetailActionItem(
                        title = "Сервисы",
                        subtitle = "Что работает на ноде",
                        onExecute = servicesContent
                    ),
                    DetailActionItem(
                        title = "Действия",
                        subtitle = "Ручные операции",
                        onExecute = actionsContent
                    ),
                    DetailActionItem(
                        title = "Отчёт",
                        subtitle = "Сводка и история ноды",
                        onExecute = reportContent
                    ),
                    DetailActionItem(
                        title = "Графики",
                        subtitle = "CPU / RAM / диск · история",
                        onExecute = graphsContent
                    )
                )
            )
            // Sits below the tiles inside the same padded card, spaced 6 dp like them.
            FooterButton(footer, Modifier.fillMaxWidth())
        }
    }
}

/** The logs tile's callback: DispatchAction past kind 2 calls its Function2 with (null, null). */
typealias BoundCallback = DispatchAction

/** The diagnostics tiles in their order, two a row; a tap runs the item's callback (DispatchAction kind 1). */
@Composable
internal fun ButtonLabelTabs(items: List<DetailActionItem>) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // chunked(2) splits five items into rows of 2, 2 and 1, and an empty list yields no rows
        // at all.
        items.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each tile takes weight 1, so two tiles split the row evenly.
                row.forEach { item ->
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(10.dp))
                            .background(StatusTheme.overlayColor)
                            .clickable(onClick = remember(item) { DispatchAction(1, item) })
                            .padding(10.dp),
                    ) {
                        Text(item.title, color = StatusTheme.normalColor, fontWeight = FontWeight.Bold)
                        Text(item.hint, color = MutedTextColor, style = MaterialTheme.typography.bodySmall)
                    }
                }
                // A lone tile keeps half the row, as in the full rows.
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

/** The diagnostics card's footer: the node's timeline. */
@Composable
fun FooterButton(onClick: () -> Unit, modifier: Modifier) {
    // Unlike the tiles, the footer runs its callback directly, with no DispatchAction wrapper.
    TextButton(onClick = onClick, modifier = modifier) { Text("Хронология", color = StatusTheme.lowColor) }
}
