/*
 * Wraps a UI callback as a plain () -> Unit. The integer kind picks one of eight branches in
 * invoke, and target, state and extra are cast to whatever that branch needs. A value of the wrong
 * type for the chosen kind fails with a ClassCastException only when invoke runs, not when the
 * object is built.
 */
package app.healing

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.runtime.MutableState
import com.fennemex.android.MainActivity

class UiAction : () -> Unit {
    /**
     * Selects the branch: 0 to 6 are listed, and any other value takes the else branch.
     */
    val kind: Int
    /**
     * Its type depends on kind: a server, clipboard, list, callback, screen, navigation or
     * activity.
     */
    val target: Any?
    val state: MutableState<*>
    /**
     * Its type also depends on kind: a state, navigation object or callback.
     */
    val extra: Any?

    constructor(target: Any?, state: MutableState<*>, extra: MutableState<*>, kind: Int) {
        this.kind = kind
        this.target = target
        this.state = state
        this.extra = extra
    }

    /**
     * When the second argument is itself a MutableState, Kotlin picks the first constructor as
     * more specific, so that argument becomes state rather than extra.
     */
    constructor(target: Any?, extra: Any?, state: MutableState<*>, kind: Int) {
        this.kind = kind
        this.target = target
        this.extra = extra
        this.state = state
    }

    @Suppress("UNCHECKED_CAST")
    override operator fun invoke() {
        when (kind) {
            0 -> {
                val selected = state as MutableState<String?>
                val current = selected.value
                val name = (target as ServerState).name
                // Toggles the selection: if "alpha" is selected, tapping alpha clears it to null;
                // tapping any other server selects that server. extra is cleared either way.
                selected.value = if (current == name) null else name
                (extra as MutableState<Any?>).value = null
            }

            // Copies the string in state under a fixed label; the copy happens only when target is
            // non-null.
            1 -> {
                (target as ClipboardManager?)?.setPrimaryClip(
                    ClipData.newPlainText("Команда установки WarpFleet", state.value as String)
                )
                (extra as MutableState<String?>).value = "Команда скопирована."
            }

            2 -> {
                // Sets the flag only when it is not already set and the list is non-empty.
                // Otherwise nothing changes.
                if (!(state.value as Boolean) && (target as ArrayList<*>).isNotEmpty()) {
                    (extra as MutableState<Boolean>).value = true
                }
            }

            3 -> {
                // Both values are trimmed before the callback gets them, in the order state then
                // extra.
                val first = (state.value as String).trim()
                val second = ((extra as MutableState<*>).value as String).trim()
                (target as (String, String) -> Unit).invoke(first, second)
            }

            4 -> {
                val navigation = extra as AdminNavigation
                // On the overview screen, this only clears the selected artifact.
                if ((target as AdminScreen) == AdminScreen.OVERVIEW) {
                    navigation.selectedArtifact.value = null
                } else {
                    val query = state.value as String?
                    navigation.section.value = AdminScreen.OVERVIEW
                    // A pending query is cleared from state before it is handed to setGrepQuery.
                    if (query != null) {
                        (state as MutableState<String?>).value = null
                        navigation.setGrepQuery(query)
                    }
                }
            }

            // Resets everything: state becomes false, extra becomes null, the grep query is
            // cleared and the section returns to overview.
            5 -> {
                (state as MutableState<Boolean>).value = false
                (extra as MutableState<Any?>).value = null
                val navigation = target as AdminNavigation
                navigation.setGrepQuery(null)
                navigation.section.value = AdminScreen.OVERVIEW
            }

            6 -> {
                // Hands the activity, callback and state on to runActivityAction.
                runActivityAction(target as MainActivity, extra as () -> Unit, state)
            }

            else -> {
                (target as (String) -> Unit).invoke(
                    if ((state.value as ActionItem).key ==
                        "updates" && ((extra as MutableState<*>).value as Number).toInt() == 1
                    ) {
                        "updates_full_preview"
                    } else {
                        (state.value as ActionItem).actionId
                    }
                )
            }
        }
    }
}
