package app.healing;

import android.content.SharedPreferences;

import java.util.List;

/**
 * Each variant casts target and source to different types. A mismatched pair fails with
 * ClassCastException only when invoked.
 */
public final class ActionRunner implements D2.a_2 {
    public final int variant;
    public final Object target;
    public final Object source;

    public ActionRunner(Object object, int n, Object object2) {
        this.variant = n;
        this.target = object;
        this.source = object2;
    }

    @Override
    public final Object invoke() {
        switch (this.variant) {
            case 0: {
                String string = (String) ((S.c0_2) this.source).getValue();
                ((D2.c_2) this.target).invoke(string);
                return q2.n_2.a;
            }
            // The source flag is cleared before the target runs, so the target already sees it as
            // false.
            case 1: {
                ((S.c0_2) this.source).setValue(false);
                ((D2.a_2) this.target).invoke();
                return q2.n_2.a;
            }
            case 2: {
                String key = AppActionsKt.incidentKey((IncidentState) this.target);
                c0.q_2 keys = (c0.q_2) this.source;
                // Toggle the key in the selection
                if (keys.contains(key)) {
                    keys.remove(key);
                } else {
                    keys.add(key);
                }
                return q2.n_2.a;
            }
            case 3:
                ((S.c0_2) this.source).setValue((String) this.target);
                return q2.n_2.a;
            case 4: {
                String name = ((UpdatePackageItem) this.source).name;
                ((D2.c_2) this.target).invoke(name);
                return q2.n_2.a;
            }
            // The preference write through apply() does not block. The in-memory state is set
            // right after, whatever the disk result.
            case 5: {
                ((SharedPreferences) this.target).edit().putBoolean("dismissed", true).apply();
                ((S.c0_2) this.source).setValue(true);
                return q2.n_2.a;
            }
            case 6: {
                ((D2.c_2) this.target).invoke((ActionsHost) this.source);
                return q2.n_2.a;
            }
            case 7: {
                IncidentState latest = ((ReportIncidentGroup) this.source).latest;
                ((D2.c_2) this.target).invoke(latest);
                return q2.n_2.a;
            }
            case 8: {
                Object first = r2.m_2.h0((List) this.source);
                ((D2.c_2) this.target).invoke(first);
                return q2.n_2.a;
            }
            // The unit is used as the label unless blank is true, in which case the name is used.
            // The name is always passed second.
            case 9: {
                WorkloadState workload = (WorkloadState) this.source;
                String unit = workload.unit;
                boolean blank = L2.k.l0(unit);
                String name = workload.name;
                String label = blank ? name : unit;
                ((D2.e_2) this.target).invoke(label, name);
                return q2.n_2.a;
            }
            // Any variant above 9 lands here and sends the source string with a fixed label.
            default: {
                ((D2.e_2) this.target).invoke((String) this.source, "History focus");
                return q2.n_2.a;
            }
        }
    }
}
