package app.healing

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
