/*
 * Turns the router's navigation into small callable objects. Each class captures the shared
 * ScreenState, and for some a screen's message state, plus a kind number; invoke() maps that kind
 * to one state change. The classes implement Kotlin function types, so the router hands them
 * straight to screens as () -> Unit or (Any?) -> Unit, and untyped values are cast when they
 * arrive. ReportAction reuses ViewModelAction's kind 11. RetryAction writes the shared
 * AuthRejectedFlow flag, and LoginAction passes the joined bridge URL on through its connect
 * callback.
 */
package app.healing

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/*
 * The router's callbacks (MainContent), one class per role, each kind a navigation step on the
 * shared ScreenState: logs = showProgress/details (unit)/detailText (query), updates = isBusy,
 * fleet log search = isLoading, timeline = showConfirm, report = showSheet, graphs = showAlert,
 * TOP = showDialog, resource view = selectedItem (ActionsHost), incident = title (incident id),
 * server page section = section, selected server = server (its name).
 */

/** Opens or closes one view; kinds 3 and 11 take a text (the log query, the log unit). */
class ViewModelAction(private val viewModel: ScreenState, private val kind: Int) : () -> Unit, (Any?) -> Unit {
    /**
     * The no-argument form passes null, so kind 3 then clears the query and kind 11 opens the logs
     * with an empty unit.
     */
    override fun invoke() = invoke(null)

    override fun invoke(value: Any?) {
        // Kinds 0 to 13 each have their own branch; any other number, negative ones included,
        // opens the TOP dialog.
        when (kind) {
            0 -> viewModel.setConfirmVisible(true)
            1 -> viewModel.setSheetVisible(true)
            2 -> viewModel.showAlert.value = true
            // A null value clears the query; a non-null value that is not a String throws
            // ClassCastException.
            3 -> viewModel.setDetailText(value as String?)
            4 -> viewModel.resetBusy()
            5 -> viewModel.isBusy.value = true
            6 -> viewModel.isLoading.value = true
            7 -> viewModel.showAlert.value = false
            8 -> viewModel.clear()
            9 -> viewModel.setConfirmVisible(false)
            10 -> viewModel.setSheetVisible(false)
            // The unit is stored and the old query cleared before the log view is made visible, so
            // the view opens for the new unit with no query left over from before; a null unit
            // becomes "".
            11 -> {
                viewModel.setDetails(value as String? ?: "")
                viewModel.setDetailText(null)
                viewModel.setProgressVisible(true)
            }
            12 -> viewModel.showDialog.value = false
            13 -> viewModel.selectedItem.value = null
            else -> viewModel.showDialog.value = true
        }
    }
}

/** Closes a layer: the incident (0), a server section back to its overview (1), the timeline (2), the report (3). */
class DismissAction(private val viewModel: ScreenState, private val kind: Int) : () -> Unit {
    override fun invoke() {
        // Kind 0 closes the incident, 1 returns the section to OVERVIEW and 2 hides the timeline;
        // every other kind hides the report sheet.
        when (kind) {
            0 -> viewModel.setTitle(null)
            1 -> viewModel.section.value = AdminScreen.OVERVIEW
            2 -> viewModel.setConfirmVisible(false)
            else -> viewModel.setSheetVisible(false)
        }
    }
}

/** Picks a server page section (kind 0, an AdminScreen) or a resource view (kind 1, an ActionsHost). */
class ViewModelSelection(private val viewModel: ScreenState, private val kind: Int) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        // Both casts are non-null, so a null value, or a value of the other kind's type, throws
        // ClassCastException.
        if (kind == 0) viewModel.section.value = value as AdminScreen else viewModel.selectedItem.value = value as ActionsHost
    }
}

/**
 * Opens an incident by id (the incident screen's and the server page's incident taps); given an
 * AdminScreen, closes the incident for that section of its server's page (the incident's ActionsPanel).
 */
class PanelAction(private val viewModel: ScreenState, private val message: MutableState<String?>, private val kind: Int) : (Any?) -> Unit {
    constructor(section: AdminScreen, viewModel: ScreenState, message: MutableState<String?>, kind: Int) : this(viewModel, message, kind)
    constructor(viewModel: ScreenState, report: MutableState<String?>, message: MutableState<String?>, kind: Int) : this(viewModel, message, kind)

    /**
     * The message is cleared on every call, before either branch runs.
     */
    override fun invoke(value: Any?) {
        message.value = null
        // An AdminScreen closes the incident first and then switches the section; the early return
        // keeps it from reaching the String cast below.
        if (value is AdminScreen) {
            viewModel.setTitle(null)
            viewModel.section.value = value
            return
        }
        // Any other value is read as an incident id; null closes the incident.
        viewModel.setTitle(value as String?)
    }
}

/** Shows the result of an action the screen ran (a message), or clears it with null. */
class ViewModelStateAction(private val viewModel: ScreenState, private val message: MutableState<String?>, private val kind: Int) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        // Null clears the message; a non-String value throws ClassCastException.
        message.value = value as String?
    }
}

/** Clears a screen's message. */
class ViewModelStateCallback(private val viewModel: ScreenState, private val message: MutableState<String?>, private val kind: Int) : () -> Unit {
    override fun invoke() {
        message.value = null
    }
}

/** From an incident: opens its server's logs for the incident's unit (0) or the server's report (1). */
class ReportAction(
    private val incidentId: String?,
    private val viewModel: ScreenState,
    private val report: MutableState<String?>,
    private val message: MutableState<String?>,
    private val kind: Int,
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        // Kind 0 runs ViewModelAction kind 11 with the incoming value as the log unit, so the
        // query is cleared and the logs open the same way the router's own log callback opens
        // them; every other kind opens the report sheet.
        message.value = null
        if (kind == 0) ViewModelAction(viewModel, 11).invoke(value) else viewModel.setSheetVisible(true)
    }
}

/** Asks for a fresh overview (and so fresh server data). */
class ToggleAction(
    private val overview: OverviewSnapshot,
    private val logsSort: MutableIntState,
    private val sort: MutableIntState,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() = overview.refresh()
}

/** Retries the bridge; kind 0 is the re-pair panel, which first lifts the token rejection. */
class RetryAction(private val kind: Int, private val retries: MutableIntState) : () -> Unit {
    override fun invoke() {
        // The rejection flag is shared state, and kind 0 lowers it before bumping the counter;
        // every other kind only bumps the counter.
        if (kind == 0) AuthRejectedFlow.mutableAuthRejected.value = false
        retries.intValue++
    }
}

/** Connects with the settings form: the remote and local URLs and the token as typed. */
class LoginAction(
    private val context: Context,
    private val connect: (String, String) -> Unit,
    private val form: MutableState<BridgeConfig>,
    private val logsSort: MutableIntState,
    private val sort: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        val config = form.value
        // Only the token must be non-blank: a blank or whitespace-only token returns without
        // connecting, while blank URLs are still joined. A token typed as "  abc " is sent as
        // "abc".
        val token = config.apiTokenInput.trim()
        if (token.isBlank()) return
        connect(HealingBridge.joinBridgeUrl(config.remoteUrlInput.trim(), config.localUrlInput.trim()), token)
    }
}
