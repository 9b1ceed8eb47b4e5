package app.healing

/**
 * Both fields have defaults, so IncidentSnapshotState() is a valid state with no incidents.
 */
data class IncidentSnapshotState(
    /** Список инцидентов. */
    val incidents: List<*> = emptyList<Any?>(),
    /** Свежесть данных. */
    val freshness: FreshnessState = FreshnessState(),
)

/** The incident snapshot as the grep jobs name it. */
typealias IncidentSnapshot = IncidentSnapshotState
