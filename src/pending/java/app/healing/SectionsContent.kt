/*
 * Fills a lazy list with the screen for one service in a fixed order: header, verdict, case list,
 * alerts, problem-class filter, notes, then service actions. Each section is a single item whose
 * builder is invoked with that item's scope. The case, alert and filter items are added only when
 * their lists hold something.
 */
package app.healing

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class SectionsContent(
    private val cases: List<HealingWebData.CaseState>,
    private val alerts: List<HealingWebData.Attention>,
    private val problemClasses: List<String>,
    private val service: ServerState,
    private val onDismiss: () -> Unit,
    private val verdict: ReportVerdict,
    private val delayMillis: Long,
    private val onSelect: (String?) -> Unit,
    private val selectedClass: MutableState<String?>,
    private val notes: List<Attention>,
    private val onRetry: () -> Unit,
    private val context: Context,
    private val title: String,
    private val expanded: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val state: ReportState,
) : (LazyListScope) -> Unit {
    override operator fun invoke(lazyListScope: LazyListScope) {
        lazyListScope.item {
            ServiceHeaderItem(service, onDismiss, 0)(this)
        }
        lazyListScope.item {
            VerdictItem(1, delayMillis, verdict)(this)
        }
        // Skipping an empty list leaves no blank item, whereas the notes item below is added even
        // when notes is empty.
        if (!this.cases.isEmpty()) {
            lazyListScope.item {
                ListItemContent(cases, onSelect, 2)(this)
            }
        }
        if (!this.alerts.isEmpty()) {
            lazyListScope.item {
                AttentionItem(4, alerts)(this)
            }
        }
        if (!this.problemClasses.isEmpty()) {
            lazyListScope.item {
                // Kind 2 sends ItemContent to its filter branch, which expects exactly these three
                // types.
                ItemContent(problemClasses, selectedClass, onSelect, 2)(this)
            }
        }
        lazyListScope.item {
            ListItemContent(notes, onRetry, 3)(this)
        }
        lazyListScope.item {
            ServiceActionsItem(context, service, title, expanded, scope, state)(this)
        }
    }
}
