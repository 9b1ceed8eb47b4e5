package app.healing

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Button label per action kind: kind 0 toggles the group editor, any other
 * kind applies the group; [editing] selects the alternate text.
 */
@Composable
internal fun RowScope.ActionButtonLabel(kind: Int, editing: Boolean) {
    when (kind) {
        // For kind 0, editing means the editor is open, so the label offers to hide it instead.
        0 -> Text(if (editing) "Скрыть редактор" else "Изменить группу", fontWeight = FontWeight.Bold)
        else -> Text(if (editing) "Сохраняем..." else "Применить группу", fontWeight = FontWeight.Bold)
    }
}
