/*
 * Draws one node's section header inside a lazy list item, picking the eyebrow and subtitle text
 * from a numeric kind. Every eyebrow starts with the node id upper-cased using the root locale, so
 * the text does not change with the device language. Kinds 0 and 4 and the fallback also put the
 * node's host in the subtitle. The same onClick is wired to every kind.
 */
package app.healing

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import java.util.Locale

class NodeSectionHeader(
    val node: ServerNode,
    val onClick: () -> Unit,
    val kind: Int,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Kinds 0 to 4 each have their own header. Any other value, including a negative one,
        // falls to the last branch. For example, kind 7 draws the same header as kind 99.
        when (kind) {
            0 -> SectionHeader(
                eyebrow = "${node.id.uppercase(Locale.ROOT)} • ОТЧЁТ",
                subtitle = "${node.hostOrEmpty} • итог по ноде",
                onClick = onClick,
            )

            1 -> SectionHeader(
                eyebrow = "${node.id.uppercase(Locale.ROOT)} • ДЕЙСТВИЯ",
                subtitle = "Ручные операции по ноде",
                onClick = onClick,
            )

            2 -> SectionHeader(
                eyebrow = "${node.id.uppercase(Locale.ROOT)} • АВТОМАТИЗАЦИЯ",
                subtitle = "Автоматизация и политика реагирования",
                onClick = onClick,
            )

            3 -> SectionHeader(
                eyebrow = "${node.id.uppercase(Locale.ROOT)} • СЕРВИСЫ",
                subtitle = "Сервисы, логи и ближайшие шаги по ноде",
                onClick = onClick,
            )

            4 -> SectionHeader(
                eyebrow = "${node.id.uppercase(Locale.ROOT)} • ИСТОРИЯ",
                subtitle = "${node.hostOrEmpty} • лента событий по ноде",
                onClick = onClick,
            )

            else -> SectionHeader(
                eyebrow = "${node.id.uppercase(Locale.ROOT)} • TOP",
                subtitle = "${node.hostOrEmpty} • обновление каждые 3с",
                onClick = onClick,
            )
        }
    }
}

/** A node's report header (kind 0) drawn in its lazy item, for callers that give only the node and its click. */
@Composable
fun LazyItemScope.NodeSectionHeader(node: ServerState, onSelect: () -> Unit) = NodeSectionHeader(node, onSelect, 0)(this)
