/*
 * Bundles the inputs for one of three composable pieces into an object whose Render picks the
 * piece by kind. Kind 0 is the auth step flow with back and next handlers, kind 1 a button that
 * shows or hides the detailed report, and kind 2 a connect button. Each public constructor fixes
 * the kind and decides which shared untyped field each argument lands in. Render casts the fields
 * back from those same places.
 */
package app.healing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private class DetailsToggle private constructor(
    private val kind: Int,
    private val target: Any?,
    private val primary: Any?,
    private val secondary: Any?,
    private val state: MutableState<*>,
) {

    /**
     * Kind 0: target holds the view model, primary the step callback, secondary the submit
     * callback and state the step counter.
     */
    constructor(
        onStepChange: (Int) -> Unit,
        onSubmit: (String, String) -> Unit,
        step: MutableIntState,
        viewModel: AuthViewModel,
    ) : this(0, viewModel, onStepChange, onSubmit, step)

    /**
     * Kind 1: target holds the view model, primary the visibility flag, secondary the server and
     * state the report.
     */
    constructor(
        visibleState: MutableState<Boolean>,
        viewModel: AuthViewModel,
        server: ServerState,
        report: MutableState<ReportData?>,
    ) : this(1, viewModel, visibleState, server, report)

    /**
     * Kind 2: url goes to target and token to primary, with the connect callback as secondary and
     * the dialog flag as state.
     */
    constructor(
        onConnect: (String, String) -> Unit,
        url: String,
        token: String,
        dialogState: MutableState<Boolean>,
    ) : this(2, url, token, onConnect, dialogState)

    @Composable
    fun Render() {
        when (kind) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val onStepChange = primary as (Int) -> Unit
                @Suppress("UNCHECKED_CAST")
                val onSubmit = secondary as (String, String) -> Unit
                val viewModel = target as AuthViewModel
                val step = state as MutableIntState
                // remember returns the same lambda across recompositions until one of its keys
                // changes. The step state is read from the field only when the lambda runs.
                val onBack: () -> Unit = remember(onStepChange, viewModel) {
                    { viewModel.previousStep(step, onStepChange) }
                }
                val onNext: () -> Unit = remember(viewModel, onSubmit, onStepChange) {
                    { viewModel.nextStep(step, onStepChange, onSubmit) }
                }
                AuthFlow(viewModel, onBack, onNext)
            }
            1 -> {
                @Suppress("UNCHECKED_CAST")
                val visibleState = primary as MutableState<Boolean>
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    val label = if (visibleState.value) "Скрыть подробный разбор" else "Подробный разбор"
                    // Flipping the flag recomposes this Column, which updates the label and adds
                    // or removes the details.
                    val onToggle: () -> Unit = remember(visibleState) {
                        { visibleState.value = !visibleState.value }
                    }
                    SecondaryButton(label, onToggle)
                    if (visibleState.value) {
                        // The report is read from its state during composition, so a new report
                        // value redraws the details while they are open.
                        ReportDetails(target as AuthViewModel, secondary as ServerState, state.value as ReportData?)
                    }
                }
            }
            else -> {
                @Suppress("UNCHECKED_CAST")
                val onConnect = secondary as (String, String) -> Unit
                val url = target as String
                val token = primary as String
                @Suppress("UNCHECKED_CAST")
                val dialogState = state as MutableState<Boolean>
                val onClick: () -> Unit = remember(onConnect, url, token) {
                    {
                        // The dialog flag is cleared before connecting, so the dialog is already
                        // closing by the time onConnect runs.
                        dialogState.value = false
                        onConnect(url, token)
                    }
                }
                Button(
                    onClick = onClick,
                    colors = ButtonDefaults.buttonColors(containerColor = AccentColor, contentColor = Color.Black),
                    content = ConnectButtonContent,
                )
            }
        }
    }
}
