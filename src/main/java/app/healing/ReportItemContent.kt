/*
 * A lazy-list item that draws the report actions inside AppScaffold with a null first argument.
 * The item scope parameter is not used.
 */
package app.healing

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class ReportItemContent(
    private val context: Context,
    private val report: ServerState,
    private val title: String,
    private val reportText: MutableState<String?>,
    private val navigator: CoroutineScope,
    private val actions: ReportState,
) {
    @Composable operator fun invoke(item: LazyItemScope) = AppScaffold(null) {
        // A fresh wrapper is built on each composition. The remember calls inside it still keep
        // its handlers.
        ReportActionsContent(context, report, title, reportText, navigator, actions).invoke()
    }
}
