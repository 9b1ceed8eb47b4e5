/*
 * Adapts a three-argument callback (current count, total count, label) into Compose state updates.
 * It turns the counts into a fraction, hands that fraction to updateProgress together with the
 * progress state, and then writes the label into the label state. Every kind value runs the same
 * update, so kind only decides which identical branch is taken.
 */
package app.healing;

import androidx.compose.runtime.MutableState;
import kotlin.Unit;
import kotlin.jvm.functions.Function3;

public final class ProgressUpdateLambda implements Function3 {
    public final int kind;

    /**
     * The same two state holders are written on every call, so whoever builds this object decides
     * which screen's progress and label it drives.
     */
    public final MutableState progress;
    public final MutableState label;

    public ProgressUpdateLambda(MutableState progress, MutableState label, int kind) {
        this.kind = kind;
        this.progress = progress;
        this.label = label;
    }

    @Override
    public final Object invoke(final Object progress_1, final Object total, final Object label_1) {
        switch(this.kind) {
            case 0:
                {
                    // The arguments arrive untyped and are cast to Integer, Integer and String.
                    // Passing other types throws ClassCastException before any state changes.
                    int i = (Integer)progress_1;
                    int total_1 = (Integer)total;
                    String label_2 = (String)label_1;
                    // A total of zero or less maps to 0.0 instead of dividing by it. Otherwise the
                    // division is done in float, so 3 of 4 gives 0.75 rather than the integer
                    // result 0.
                    ApiHelpersKt.updateProgress(total_1 <= 0 ? 0.0f : ((float)i) / ((float)total_1), progress);
                    // The label is set after the progress, so an observer that sees the new label
                    // also sees the new fraction.
                    label.setValue(label_2);
                    return Unit.INSTANCE;

                }
            case 1:
                {
                    int i_1 = (Integer)progress_1;
                    int total_2 = (Integer)total;
                    String label_3 = (String)label_1;
                    ApiHelpersKt.updateProgress(total_2 <= 0 ? 0.0f : ((float)i_1) / ((float)total_2), progress);
                    label.setValue(label_3);
                    return Unit.INSTANCE;

                }
            default:
                {
                    int i_2 = (Integer)progress_1;
                    int total_3 = (Integer)total;
                    String label_4 = (String)label_1;
                    ApiHelpersKt.updateProgress(total_3 <= 0 ? 0.0f : ((float)i_2) / ((float)total_3), progress);
                    label.setValue(label_4);
                    return Unit.INSTANCE;

                }
        }
    }
}
