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
