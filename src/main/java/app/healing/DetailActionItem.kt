package app.healing

/**
 * Pairs a title and hint with the callback run for that action.
 */
internal data class DetailActionItem(
    val title: String,
    val hint: String,
    val onClick: () -> Unit,
)
