package app.healing

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Scaffold
import androidx.activity.compose.BackHandler

/**
 * Screen shell: a gradient background, back-press handling for transient layers, and MainContent.
 */
object HealingPanel {

    @Composable
    fun Shell(
        openDetails: Boolean,
        showDetails: Boolean,
        viewState: ScreenState,
        showHeader: Boolean,
        showActions: Boolean,
        showBanner: Boolean,
        showFooter: Boolean,
        resourceView: ActionsHost?,
        searchQuery: String?,
        viewMode: String?,
        screenState: ScreenState,
        refreshing: MutableState<Boolean>,
        resourceViewState: MutableState<Any?>,
        searchQueryState: MutableState<String?>,
        content: MainContent,
    ) {
        val bgTop = Color(0xFF090909)
        val bgMid = Color(0xFF050505)
        // Three near-black stops form a subtle vertical gradient.
        val bgBot = Color(0xFF0B0B0B)

        // An infinite end y stretches the gradient over the full height, since Compose resolves
        // infinite offsets to the drawn size.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.linearGradient(
                        listOf(bgTop, bgMid, bgBot),
                        start = Offset(0f, 0f),
                        end = Offset(0f, Float.POSITIVE_INFINITY)
                    )
                )
        ) {
            // Drawn before the Scaffold, so it stays behind all content.
            BackgroundDecoration()

            // Back is intercepted only while some layer or transient state is open, a server section
            // other than its overview included.
            val section = viewState.section.value
            val enabled =
                !openDetails && !refreshing.value &&
                        (showDetails || viewState.isBusy.value || viewState.isLoading.value || showHeader ||
                                showActions || showBanner || showFooter ||
                                resourceView != null || searchQuery != null || section != AdminScreen.OVERVIEW)
            // Nothing here holds a confirm step or a pending title yet; BackNavigationAction reads both.
            val confirmOpen = remember { mutableStateOf(false) }
            val pendingTitle = remember { mutableStateOf<String?>(null) }
            // One layer closes per press, innermost first (BackNavigationAction): logs, updates, log
            // search, timeline, report, graphs, TOP, resource view, incident, then the section.
            val onBack = remember(showDetails, viewState, showHeader, showActions, showBanner, showFooter, resourceView, searchQuery, section) {
                BackNavigationAction(showDetails, viewState, showHeader, showActions, showBanner, showFooter, resourceView, searchQuery, section, confirmOpen, pendingTitle)
            }
            // When disabled, for example while details are open or a refresh runs, back passes to
            // outer handlers.
            BackHandler(enabled = enabled, onBack = onBack)

            // A transparent container lets the gradient and decoration show through.
            Scaffold(containerColor = Color.Transparent) { padding -> content.invoke(padding) }
        }
    }
}

/** A faint glow at the top of the screen, behind everything else. */
@Composable
private fun BackgroundDecoration() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.radialGradient(listOf(Color(0x14B6FF5A), Color.Transparent), center = Offset(0f, 0f), radius = 900f))
    )
}
