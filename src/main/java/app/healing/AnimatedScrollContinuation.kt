/*
 * Runs a one-shot collapse animation for a list row. It puts the scroll Animatable at a start
 * offset, animates it to zero over 220 ms, then clears the shared index, offset, visibility and
 * selection states. In the expanded case it first reports the move through onScroll and fires
 * haptic feedback.
 */
package app.healing

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

internal class AnimatedScrollContinuation(
    private val expanded: Boolean,
    private val startIndex: Int,
    private val endIndex: Int,
    private val itemHeight: Float,
    private val onScroll: (Int, Int) -> Unit,
    private val haptics: HapticFeedback,
    private val scrollState: Animatable<Float, *>,
    private val selectedId: String,
    private val indexState: MutableState<Int>,
    private val offsetState: MutableState<Int>,
    private val heightState: MutableState<Float>,
    private val visibleState: MutableState<Boolean>,
    private val selectedState: MutableState<String?>
) {
    suspend fun run() {
        if (expanded) {
            onScroll.invoke(endIndex, startIndex)
            haptics.performHapticFeedback(HapticFeedbackType(9))
            indexState.value = startIndex
            offsetState.value = -1
            // The start offset is the stored height minus the distance between the two rows. For
            // example, with startIndex 5, endIndex 2, itemHeight 40 and a height of 200, f1 is 120
            // and the animation starts from 80.
            val f1 = (startIndex - endIndex) * itemHeight
            val f2 = heightState.value - f1
            scrollState.snapTo(f2)
        } else {
            offsetState.value = -1
            val f = heightState.value
            scrollState.snapTo(f)
        }
        heightState.value = 0.0f
        scrollState.animateTo(0.0f, tween(220, 2, FastOutSlowInEasing))
        scrollState.snapTo(0.0f)
        indexState.value = -1
        visibleState.value = false
        // The selection is cleared only if it still points at this row, so a selection made
        // elsewhere during the animation is kept.
        if (selectedState.value == selectedId) {
            selectedState.value = null
        }
    }
}
