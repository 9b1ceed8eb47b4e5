/*
 * Packs eleven small no-argument actions into one class. variant picks the branch in invoke, and
 * target and source are cast to whatever that branch needs. A mismatch between variant and the
 * stored objects therefore fails with ClassCastException only when invoke runs, not when the
 * object is built. Most branches read a value from source and hand it to a callback held in
 * target. The rest write state directly, or call target with no argument.
 */
package app.healing;

import android.content.SharedPreferences;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.snapshots.SnapshotStateList;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;

import java.util.List;

public final class ActionRunner implements Function0<Unit> {
    /**
     * Selects the branch of invoke; any value outside 0 to 9 falls to the default branch.
     */
    public final int variant;
    public final Object target;
    public final Object source;

    public ActionRunner(Object object, int n, Object object2) {
        this.variant = n;
        this.target = object;
        this.source = object2;
    }

    @Override
    public final Unit invoke() {
        switch (this.variant) {
            case 0: {
                ((Function1) this.target).invoke((String) ((MutableState) this.source).getValue());
                return Unit.INSTANCE;
            }
            // The state is set to false before target runs, so target already sees false if it
            // reads that state.
            case 1: {
                ((MutableState) this.source).setValue(false);
                ((Function0) this.target).invoke();
                return Unit.INSTANCE;
            }
            case 2: {
                // The toggle matches on the key from AppActionsKt.incidentKey, so two incidents
                // that yield the same key share one selection entry.
                String key = AppActionsKt.incidentKey((IncidentState) this.target);
                SnapshotStateList keys = (SnapshotStateList) this.source;
                // Toggle the key in the selection
                if (keys.contains(key)) {
                    keys.remove(key);
                } else {
                    keys.add(key);
                }
                return Unit.INSTANCE;
            }
            // Here target holds the string and source the state, the reverse of the branches that
            // call a callback in target.
            case 3:
                ((MutableState) this.source).setValue((String) this.target);
                return Unit.INSTANCE;
            case 4: {
                ((Function1) this.target).invoke(((UpdatePackageItem) this.source).getName());
                return Unit.INSTANCE;
            }
            // apply updates the preferences in memory at once and writes them to disk in the
            // background; the state is then set to true.
            case 5: {
                ((SharedPreferences) this.target).edit().putBoolean("dismissed", true).apply();
                ((MutableState) this.source).setValue(true);
                return Unit.INSTANCE;
            }
            case 6: {
                ((Function1) this.target).invoke((ActionsHost) this.source);
                return Unit.INSTANCE;
            }
            case 7: {
                ((Function1) this.target).invoke(((ReportIncidentGroup) this.source).getLatest());
                return Unit.INSTANCE;
            }
            // CollectionsKt.first throws NoSuchElementException on an empty list, so source must
            // hold at least one element.
            case 8: {
                ((Function1) this.target).invoke(CollectionsKt.first((List) this.source));
                return Unit.INSTANCE;
            }
            // The first argument is the unit unless it is blank (empty or only whitespace), in
            // which case the name is used. Example: unit " " with name "db" gives ("db", "db");
            // unit "ms" gives ("ms", "db").
            case 9: {
                WorkloadState workload = (WorkloadState) this.source;
                String unit = workload.getUnit();
                boolean blank = StringsKt.isBlank(unit);
                String name = workload.getName();
                String label = blank ? name : unit;
                ((Function2) this.target).invoke(label, name);
                return Unit.INSTANCE;
            }
            // Any variant other than 0 to 9 passes the source string together with the fixed
            // second argument "History focus".
            default: {
                ((Function2) this.target).invoke((String) this.source, "History focus");
                return Unit.INSTANCE;
            }
        }
    }
}
