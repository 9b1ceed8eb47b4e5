/*
 * Adds a single lazy-list item per call and nests report content inside itemHost; the two private
 * helpers take state and settings in opposite orders.
 */
package app.healing

import androidx.compose.foundation.lazy.LazyListScope

private fun LazyListScope.reportListItem(first: ReportItemState, second: ReportItemSettings, onAction: () -> Unit) {
    item {
        itemHost {
            ReportListItemContent(first, second, onAction)
        }
    }
}

private fun LazyListScope.reportSettingsItem(settings: ReportItemSettings, state: ReportItemState, onAction: () -> Unit) {
    item {
        itemHost {
            ReportSettingsItemContent(settings, state, onAction)
        }
    }
}
