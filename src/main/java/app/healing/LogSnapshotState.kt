package app.healing

/**
 * sections and freshness are held alongside the name and health strings.
 */
private data class LogSnapshotState(
    val name: String,
    val health: String,
    val sections: List<ExpandableSectionState>,
    val freshness: FreshnessState,
)
