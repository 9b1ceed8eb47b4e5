/*
 * Holds the server list, with bridge status and capabilities defaulting to blank values.
 */
package app.healing

data class OverviewState(
    val servers: List<ServerState>,
    val bridgeStatus: BridgeStatusState = BridgeStatusState("", "", "", "", 0, 0, ""),
    val capabilities: Set<String> = emptySet(),
)
