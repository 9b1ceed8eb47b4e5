/*
 * Calling run() only invokes onClick; overview is simply stored alongside it.
 */
package app.healing

internal class OverviewAction(
    val overview: OverviewState,
    val onClick: DispatchAction
) {
    fun run() {
        onClick.invoke()
    }
}
