/*
 * Drag handler that turns vertical pointer movement into a target list index. It consumes each
 * change, adds the vertical drag to the stored offset while hasTarget is false, and, when the
 * isLocked state holds an index other than -1, converts the offset into a whole number of item
 * steps from that index and writes the clamped result to currentIndex.
 */
package app.healing;

import collections.ListOps;
import core.Empty;
import functions.Action2;
import geometry.PointOffset;
import input.PointerChange;
import java.util.List;
import ranges.RangeOps;
import state.MutableValue;

public final class ScrollOffsetHandler implements Action2 {

    public final float itemSpacing;

    public final float itemHeight;

    public final List items;

    public final MutableValue hasTarget;

    public final MutableValue offsetPx;

    public final MutableValue isLocked;

    public final MutableValue currentIndex;

    public ScrollOffsetHandler(float itemSpacing, float itemHeight, List items, MutableValue hasTarget, MutableValue offsetPx, MutableValue isLocked, MutableValue currentIndex) {
        this.itemSpacing = itemSpacing;
        this.itemHeight = itemHeight;
        this.items = items;
        this.hasTarget = hasTarget;
        this.offsetPx = offsetPx;
        this.isLocked = isLocked;
        this.currentIndex = currentIndex;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        PointerChange change = (PointerChange) obj;
        PointOffset dragAmount = (PointOffset) obj2;
        // Consumed before any check, including when hasTarget is true and nothing else changes.
        change.consume();
        if (!((Boolean) this.hasTarget.getValue()).booleanValue()) {
            MutableValue offsetState = this.offsetPx;
            float previousOffset = AppActionsKt.readFloatState(offsetState);
            offsetState.setValue(Float.valueOf(PointOffset.yOf(dragAmount.packedValue) + previousOffset));
            MutableValue startState = this.isLocked;
            if (AppActionsKt.readIntState(startState) != -1) {
                // Spacing pushes the offset away from zero before dividing: with spacing 8 and
                // height 48, offset 100 gives floor(108/48) = 2 and offset -30 gives ceil(-38/48)
                // = 0.
                float offset = ((Number) offsetState.getValue()).floatValue();
                float spacing = this.itemSpacing;
                float height = this.itemHeight;
                // Converts the accumulated drag distance into a number of item positions
                int shift = (int) (float) (offset >= 0.0f ? Math.floor((((Number) offsetState.getValue()).floatValue() + spacing) / height) : Math.ceil((((Number) offsetState.getValue()).floatValue() - spacing) / height));
                // For example start 3 plus shift 2 in a four-item list clamps to the last index,
                // 3.
                int target = RangeOps.clamp(((Number) startState.getValue()).intValue() + shift, 0, ListOps.lastIndex(this.items));
                this.currentIndex.setValue(target);
            }
        }
        return Empty.VALUE;
    }
}
