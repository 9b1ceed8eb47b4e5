/*
 * Adds one-item headers to a lazy list, titled with the uppercased server name, for the logs view
 * and for any named section.
 */
package app.healing

import androidx.compose.foundation.lazy.LazyListScope
import java.util.Locale

fun LazyListScope.logsHeader(server: ServerState, focus: String?, onBack: () -> Unit) {
    item {
        val title = server.name.uppercase(Locale.ROOT) + " • ЛОГИ"
        // A blank focus is left out of the subtitle
        val focusPart = if (focus != null && !focus.isBlank()) focus else null
        // Nulls are dropped before joining, so a blank focus yields just the address and the fixed
        // label.
        ScreenHeader(
            title,
            listOf(server.address, focusPart, "фокусный срез журнала").filterNotNull().joinToString(" • "),
            onBack
        )
    }
}

fun LazyListScope.sectionHeader(server: ServerState, section: String, onBack: () -> Unit) {
    item {
        val name = server.name.uppercase(Locale.ROOT)
        ScreenHeader(name + " • " + section, server.address + " • " + server.group, onBack)
    }
}
