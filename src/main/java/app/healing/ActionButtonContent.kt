/*
 * Renders the text of an action button: switchIndex picks one of four label pairs and busyState
 * picks the busy or idle text of that pair, so the label changes on recomposition when the state
 * flips.
 */
package app.healing

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Composable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight

class ActionButtonContent(
    private val busyState: MutableState<Boolean>,
    private val switchIndex: Int,
) {
    @Composable
    operator fun invoke() {
        // Any index other than 0, 1 or 2, such as 7, falls to the else pair; every pair except
        // index 2 is shown bold.
        when (switchIndex) {
            0 -> Text(
                text = if (busyState.value) "Переименовываем..." else "Переименовать группу",
                fontWeight = FontWeight.Bold,
            )

            1 -> Text(
                text = if (busyState.value) "Получаю…" else "Получить команду установки",
                fontWeight = FontWeight.Bold,
            )

            2 -> Text(
                text = if (busyState.value) "Скрыть ручной ввод" else "Ввести вручную",
                style = MaterialTheme.typography.bodySmall,
            )

            else -> Text(
                text = if (busyState.value) "Сохраняем…" else "Применить",
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
