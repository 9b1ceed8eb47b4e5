package app.healing;

/**
 * Redraws the report by passing the captured states and callbacks to renderReport in the same
 * order the constructor takes them. The field names do not change that positional mapping.
 */
public final class ReportScreenRenderer implements D2.e_2 {
    public final D.c0_2 mutexState;
    public final AuthViewModel authState;
    public final IncidentState incidentState;
    public final FreshnessState freshnessState;
    public final D2.a_2 leadTime;
    public final D2.a_2 leadTimeSeconds;
    public final D2.a_2 currentImageDetectionReason;
    public final D2.a_2 latestImageDetectionReason;
    public final D2.e_2 datasetName;
    public final D2.a_2 onCloseClick;
    public final int changed;

    public ReportScreenRenderer(D.c0_2 scopeState, AuthViewModel authViewModel, IncidentState incidentState, FreshnessState freshnessState, D2.a_2 action, D2.a_2 action2, D2.a_2 action3, D2.a_2 action4, D2.e_2 callback, D2.a_2 action5, int n) {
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
    public final Object invoke(Object object, Object object2) {
        S.p_2 composer = (S.p_2) object;
        ((Integer) object2).intValue();
        // The lowest bit of changed is forced on before S.d_2.a0. The second argument must be an
        // Integer.
        AppActionsKt.renderReport(this.mutexState, this.authState, this.incidentState, this.freshnessState, this.leadTime, this.leadTimeSeconds, this.currentImageDetectionReason, this.latestImageDetectionReason, this.datasetName, this.onCloseClick, composer, S.d_2.a0(this.changed | 1));
        return q2.n_2.a;
    }
}
