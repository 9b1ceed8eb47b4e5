package app.healing

/**
 * Pairs a title and hint with the callback run for that action.
 */
private data class DetailActionItem(
    val title: String,
    val hint: String,
    val onClick: () -> Unit,
)
