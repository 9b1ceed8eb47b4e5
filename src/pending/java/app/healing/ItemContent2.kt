/*
 * Renders one lazy-list item. When the composer reports nothing changed, it skips the whole group.
 * Otherwise it draws an ActionsItem container whose content wraps an ActionsSection built from the
 * incident state, the expanded flag, both MutableState holders and the hover callback.
 */
package app.healing

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

class ItemContent2(
    val state: IncidentState,
    val expanded: Boolean,
    val onSelect: MutableState<String?>,
    val onToggle: MutableState<Boolean>,
    val onHover: (String, String) -> Unit,
    ) : Function3<LazyItemScope, Composer, Int, Unit> {
        override fun invoke(item: LazyItemScope, composer: Composer, changed: Int) {
            // Nothing changed since the last composition: skip this group.
            if ((changed and 0x11) == 16 && composer.skipping) {
                composer.skipToGroupEnd()
            } else {
                ActionsItem.Container(
                    null,
                    a0.f_2.b(-796330745, ActionsSection(state, expanded, onSelect, onToggle, onHover), composer),
                    composer,
                    48,
                )
            }
        }
    }
