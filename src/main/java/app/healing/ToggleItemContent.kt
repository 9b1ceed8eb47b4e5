/*
 * Renders a fleet settings toggle row inside a lazy list, reading and writing its checked value
 * through a shared MutableState. Kind 0 shows the fleet-wide auto-mode switch, and every other
 * kind shows the switch for confirming complex actions.
 */
package app.healing

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Lazy-list item that renders one of the fleet settings toggles; kind picks which one.
class ToggleItemContent(
    private val enabled: Boolean,
    private val state: MutableState<Boolean>,
    private val kind: Int,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Any kind other than 0, including negative values, selects the second toggle.
        when (kind) {
            // The handler is remembered per enabled/state pair, so it is rebuilt when either
            // changes. It ignores writes while disabled, in addition to passing enabled to the
            // row.
            0 -> ToggleSection(
                title = "Авто-режим всего флота",
                description = "Когда включено — агент применяет действия сам. Иначе ждёт подтверждения по каждой категории.",
                checked = state.value,
                enabled = enabled,
                onToggle = remember(enabled, state) { { value -> if (enabled) state.value = value } },
            )

            else -> ToggleSection(
                title = "Подтверждать сложные действия",
                description = "Шаги, которые трогают диск, сеть или домен — всегда спросят, даже в авто-режиме.",
                checked = state.value,
                enabled = enabled,
                onToggle = remember(enabled, state) { { value -> if (enabled) state.value = value } },
            )
        }
    }
}
