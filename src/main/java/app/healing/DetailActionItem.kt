package app.healing

/**
 * Pairs a title and hint with the callback run for that action.
 */
internal data class DetailActionItem(
    val title: String,
    val hint: String,
    val onClick: () -> Unit,
) {
    /** The item under the names the diagnostics tiles give its fields: [subtitle] is the hint, [onExecute] the callback. */
    constructor(title: String, subtitle: CharSequence, onExecute: () -> Unit) : this(title, subtitle.toString(), onExecute)
}
