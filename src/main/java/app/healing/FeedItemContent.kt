/*
 * Turns a fixed set of bridge-status values and callbacks into one lazy-list item: get wraps
 * BridgeStatusContent in a Section with no modifier and passes every constructor argument through
 * unchanged.
 */
package app.healing

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.foundation.lazy.LazyItemScope

internal class FeedItemContent(
    private val title: String,
    private val enabled: Boolean,
    private val onPrimary: () -> Unit,
    private val subtitle: String,
    private val icon: BridgeStatusState,
    private val label: String,
    private val onSelect: (String) -> Unit,
    private val hint: String,
    private val onChange: (String) -> Unit,
    private val caption: String,

    private val onToggle: (Boolean) -> Unit,
    private val onRetry: () -> Unit,
    private val context: Context,
    private val onOpen: suspend (String) -> Unit,

    private val onClose: () -> Unit,
) : ComposableItem {
    @Composable
    override fun get(item: LazyItemScope) {
        Section(modifier = null) {
            // The arguments are positional, and there are five Strings and three () -> Unit
            // callbacks, so a swapped pair would still compile.
            BridgeStatusContent(title, enabled, onPrimary, subtitle, icon, label, onSelect, hint, onChange, caption, onToggle, onRetry, context, onOpen, onClose)
        }
    }
}
