/*
 * Captures every argument of ReportScreenKt.renderReport except the composer and the change flags,
 * so the same call can be repeated later. The constructor takes the values in the order
 * renderReport expects them. invoke passes them on unchanged, together with the Composer it
 * receives, so none of the stored functions is called in this class.
 */
package app.healing;

import androidx.compose.foundation.layout.PaddingValues;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class ReportScreenRenderer implements Function2<Composer, Integer, Unit> {
    public final PaddingValues mutexState;
    public final ServerState authState;
    public final IncidentState incidentState;
    public final FreshnessState freshnessState;
    public final Function0<Unit> leadTime;
    public final Function0<Unit> leadTimeSeconds;
    public final Function0<Unit> currentImageDetectionReason;
    public final Function0<Unit> latestImageDetectionReason;
    /**
     * A two-argument function handed to renderReport as its ninth argument, after the four
     * no-argument actions.
     */
    public final Function2<Object, Object, Unit> datasetName;
    public final Function0<Unit> onCloseClick;
    /**
     * Change bits of the original call. Example: a stored 4 (binary 100) goes to
     * updateChangedFlags as 5 (binary 101), while a stored 5 already has the bit and is sent
     * unchanged.
     */
    public final int changed;

    public ReportScreenRenderer(PaddingValues scopeState, ServerState authViewModel, IncidentState incidentState, FreshnessState freshnessState, Function0<Unit> action, Function0<Unit> action2, Function0<Unit> action3, Function0<Unit> action4, Function2<Object, Object, Unit> callback, Function0<Unit> action5, int n) {
        this.mutexState = scopeState;
        this.authState = authViewModel;
        this.incidentState = incidentState;
        this.freshnessState = freshnessState;
        this.leadTime = action;
        this.leadTimeSeconds = action2;
        this.currentImageDetectionReason = action3;
        this.latestImageDetectionReason = action4;
        this.datasetName = callback;
        this.onCloseClick = action5;
        this.changed = n;
    }

    @Override
    public final Unit invoke(Composer composer, Integer ignoredChanged) {
        // The lowest bit of changed is forced on before updateChangedFlags; the flags the
        // recomposition passes in are not used.
        ReportScreenKt.renderReport(this.mutexState, this.authState, this.incidentState, this.freshnessState, this.leadTime, this.leadTimeSeconds, this.currentImageDetectionReason, this.latestImageDetectionReason, this.datasetName, this.onCloseClick, composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
        return Unit.INSTANCE;
    }
}
