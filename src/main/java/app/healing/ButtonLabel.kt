package app.healing

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

class ButtonLabel(val text: String, val variant: Int) {

    @Composable
    fun Content() {
        when (variant) {
            // Variants 0 and 1 are upper-cased and variant 2 keeps its case. Any other value uses
            // the theme label colour and style.
            0, 1 -> Text(text.uppercase(), fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            2    -> Text(text, fontWeight = FontWeight.Bold)
            else -> Text(text,
                color = StatusTheme.labelColor,
                style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * The label of a fold button as a button's content: "Показать все" while [expanded] is false,
 * "Показаны все" once it is set, in the given ButtonLabel variant.
 */
fun ButtonLabel(expanded: MutableState<Boolean>, variant: Int): @Composable RowScope.() -> Unit = {
    ButtonLabel(if (expanded.value) "Показаны все" else "Показать все", variant).Content()
}
