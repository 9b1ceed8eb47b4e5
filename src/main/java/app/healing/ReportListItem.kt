/*
 * Draws a full-width rounded primary button as the content of a lazy list item, ignoring the item
 * scope. Its enabled flag and label both read expandedState, and its click handler is built from
 * both state holders.
 */
package app.healing

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class ReportListItem(val showWhenIdle: Boolean, val expandedState: MutableState<Boolean>, val hiddenState: MutableState<Boolean>) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Enabled only while not expanded and showWhenIdle is true; once expandedState turns true,
        // the button disables itself on the next recomposition.
        val enabled = !expandedState.value && showWhenIdle
        val onClick = remember(expandedState, hiddenState) { FlagSetter(expandedState, hiddenState, 3) }
        Button(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Palette.primary, contentColor = Color.White),
            content = ButtonLabel(expandedState, 3)
        )
    }
}
