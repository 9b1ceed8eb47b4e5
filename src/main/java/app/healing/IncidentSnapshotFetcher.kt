/*
 * Loads one server's open incidents through HealingBridge.fetchAlerts and wraps them with a live
 * status, or returns an empty offline snapshot when that call yields null.
 */
package app.healing

/**
 * The open incidents of server [serverName] (GET /api/server through fetchAlerts) as a snapshot
 * stamped live; when the bridge does not answer, an empty snapshot marked offline.
 */
class IncidentSnapshotFetcher(private val serverName: String, private val baseUrl: String) {
    suspend fun fetch(): IncidentSnapshot {
        val alerts = HealingBridge.fetchAlerts(baseUrl, serverName) ?: return IncidentSnapshot(emptyList<IncidentState>(), HealingBridge.offlineStatus())
        return IncidentSnapshot(alerts.items, HealingBridge.liveStatus())
    }
}
