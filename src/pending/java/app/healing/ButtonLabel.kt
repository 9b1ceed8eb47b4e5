package app.healing

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class ButtonLabel(val text: String, val variant: Int) {

    @Composable
    fun Content() {
        when (variant) {
            // Variants 0 and 1 are upper-cased and variant 2 keeps its case. Any other value uses
            // the theme label colour and style.
            0, 1 -> Text(text.uppercase(), fontWeight = N0.k.i, fontFamily = N0.q_2.c)
            2    -> Text(text, fontWeight = N0.k.i)
            else -> Text(text,
                color = StatusTheme.labelColor,
                style = P.P0_2.a.current.o)
        }
    }
}
