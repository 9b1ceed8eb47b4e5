package app.healing

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable

/** Package updates of the fleet. */
@Composable
fun showUpdatesScreen(padding: PaddingValues, onClose: () -> Unit) {
    ScreenColumn(padding, "Обновления", onClose) { }
}

/** Search across the fleet's logs. */
@Composable
fun LogSearchContent(padding: PaddingValues, onClose: () -> Unit) {
    ScreenColumn(padding, "Поиск по логам", onClose) { }
}

/** The admin part of the fleet dashboard (admin tokens only). */
@Composable
fun FleetAdminSection(overview: OverviewState) {
}

/** The admin actions of one server (its page's "Действия" section). */
@Composable
fun ServerAdminSection(server: ServerState) {
}
