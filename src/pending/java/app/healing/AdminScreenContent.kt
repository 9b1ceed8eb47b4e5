package app.healing

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.composableLambdaInstance
import kotlinx.coroutines.CoroutineScope

/**
 * Builds the admin list as four fixed items: intro, search header, feed, then server details. Most
 * constructor values are passed through unchanged to the feed or server-details content.
 */
internal class AdminScreenContent(
    private val searchState: MutableState<String?>,
    private val sortState: MutableIntState,
    private val queryText: String,
    private val expanded: Boolean,
    private val onRefresh: () -> Unit,
    private val filterText: String,
    private val menuState: BridgeStatusState,
    private val headerTitle: String,
    private val onItemClick: (BridgeDebugEvent) -> Unit,
    private val headerSubtitle: String,
    private val onDismiss: (BridgeDebugEvent) -> Unit,
    private val footerText: String,
    private val onConfirm: (BridgeDebugEvent) -> Unit,
    private val onCancel: () -> Unit,
    private val context: Context,
    private val navigator: SuspendAction,
    private val onBack: () -> Unit,
    private val pendingCount: MutableState<Int>,
    private val selectionA: MutableState<Int>,
    private val selectionB: MutableState<Int>,
    private val entries: List<BridgeDebugEvent>,
    private val scope: CoroutineScope,
    private val onLongPress: () -> Unit,
    private val errorState: MutableState<String?>,
    private val warningState: MutableState<String?>,
    private val infoState: MutableState<String?>,
    private val dialogState: MutableState<Int>,
    private val toastState: MutableState<Int>,
    private val loadingState: MutableState<String?>,
    private val emptyState: MutableState<String?>,
    private val groups: List<HealingInboxGroup>,
    private val themeState: MutableState<String>,
    private val countState: MutableState<Int>,
    private val flagState: MutableState<Boolean>,
    private val statusState: MutableState<String>,
    private val detailState: MutableState<String>,
    private val previewState: MutableState<String>,
    private val markerState: MutableState<Int>,
    private val badgeState: MutableState<String>,
    private val chipState: MutableState<String>,
    private val tagState: MutableState<String>,
    private val clipboard: ClipboardManager,
) : Function1<LazyListScope, Unit> {
    // The order of these item calls is the order on screen. Moving a call moves its section.
    override fun invoke(lazyList: LazyListScope) {
        // The intro item uses a shared lambda instance, not one rebuilt on every invoke.
        lazyList.item(content = AdminScreenSingletons.introItem)
        // Each composableLambdaInstance key is a distinct constant. Keep them unique and unchanged
        // so composition can match each item's group across recompositions.
        lazyList.item(
            content = composableLambdaInstance(
                -284994527,
                true,
                AdminSearchHeader(0, searchState, sortState),
            ),
        )
        // The feed item receives the same context as server details, along with the feed callbacks
        // and header and footer text.
        lazyList.item(
            content = composableLambdaInstance(
                -700042112,
                true,
                FeedItemContent(
                    queryText,
                    expanded,
                    onRefresh,
                    filterText,
                    menuState,
                    headerTitle,
                    onItemClick,
                    headerSubtitle,
                    onDismiss,
                    footerText,
                    onConfirm,
                    onCancel,
                    context,
                    navigator,
                    onBack,
                ),
            ),
        )
        // sortState is passed here as well as to the search header, so both sections read and
        // write the same sort value.
        lazyList.item(
            content = composableLambdaInstance(
                -1115089697,
                true,
                ServerDetailsContent(
                    pendingCount,
                    selectionA,
                    selectionB,
                    entries,
                    scope,
                    onLongPress,
                    errorState,
                    warningState,
                    infoState,
                    dialogState,
                    toastState,
                    loadingState,
                    emptyState,
                    groups,
                    themeState,
                    sortState,
                    countState,
                    flagState,
                    statusState,
                    detailState,
                    previewState,
                    markerState,
                    badgeState,
                    chipState,
                    tagState,
                    clipboard,
                    context,
                ),
            ),
        )
    }
}
