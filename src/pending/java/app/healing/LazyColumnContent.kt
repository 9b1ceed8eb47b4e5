/*
 * Fills a lazy column in a fixed order: node header, an optional hidden-header notice, two toggle
 * rows, eight resource sections, the report item and an optional error label. It only reads the
 * passed states and hands them to the item composables.
 */
package app.healing

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState

class LazyColumnContent(
    val showHeader: Boolean,
    val uiState: DashboardUiState,
    val onRetry: () -> Unit,
    val onPrimary: MutableState<Boolean>,
    val onSecondary: MutableState<Boolean>,
    val onFilter: MutableState<String?>,
    val expandedKeys: Set<String>,
    val isRefreshing: MutableState<Boolean>,
    val errorMessage: MutableState<String?>,
    ) : Function1<LazyListScope, Unit> {
        override fun invoke(lazyColumn: LazyListScope) {
            lazyColumn.item {
                NodeSectionHeader(uiState, onRetry, 2)
            }

            // The notice appears only when the header is hidden.
            if (!showHeader) {
                lazyColumn.item {
                    HeaderHiddenNotice()
                }
            }

            lazyColumn.item {
                ToggleItemContent(showHeader, onPrimary, 0)
            }

            lazyColumn.item {
                ToggleItemContent(showHeader, onSecondary, 1)
            }

            // These keys are fixed and each becomes its own item in this order, so adding one here
            // adds a row.
            val sections = listOf(
                "services", "resources", "packages", "storage",
                "dns_network", "domain", "kubernetes", "web",
            )
            lazyColumn.items(sections) { section ->
                ResourceSection(section, onFilter, expandedKeys)
            }

            lazyColumn.item {
                ReportListItem(showHeader, isRefreshing, errorMessage)
            }

            // The error label is added last and only for a non-null message. With showHeader false
            // and an error this yields 14 items, and with showHeader true and no error it yields
            // 12.
            val message = errorMessage.value
            if (message != null) {
                lazyColumn.item {
                    ButtonLabel(message, 3)
                }
            }
        }
    }
