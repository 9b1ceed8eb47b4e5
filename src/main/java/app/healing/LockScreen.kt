package app.healing

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable

/** The app lock. */
@Composable
fun LockScreen(padding: PaddingValues, onUnlock: () -> Unit) {
    ScreenColumn(padding, "Заблокировано", null) { }
}
