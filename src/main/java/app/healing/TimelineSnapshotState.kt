package app.healing

/**
 * Timeline entries together with their freshness. The defaults give an empty timeline and a
 * default freshness.
 */
data class TimelineSnapshotState(
    val timeline: List<TimelineEntryState> = emptyList(),
    val freshness: FreshnessState = FreshnessState(),
)
