package app.healing

// Kind 0 keys servers by name; any other kind keys incidents by position and identity
class ItemLabelMapper(private val kind: Int) : (Int, Any) -> Any {
    /**
     * Incident keys include the index, so the same incident at another position gets a different
     * key.
     */
    override fun invoke(index: Int, item: Any): Any =
        when (kind) {
            0 -> (item as ServerState).serverName
            else -> {
                val incident = (item as IncidentRow).incident
                "${index}_${incident.id}_${incident.createdAt}_${incident.serverName}"
            }
        }
}
