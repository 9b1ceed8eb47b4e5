package app.healing

/** The critical backups of a server as last fetched (one, when a backup was picked), and how fresh they are. */
data class BackupSnapshotState(
    val backups: List<CriticalBackupState> = emptyList(),
    val freshness: FreshnessState = FreshnessState(),
)
