/*
 * Picks the base URL for a single request through the shared fallback chain. It also keeps each
 * node's chosen group in a private preferences file, keyed as "group:" plus the node name.
 */
package app.healing

import android.content.Context

/** Where single requests go, and what the app keeps locally about the fleet's nodes. */
object BridgeSettings {
    /** The base URL for one request: [baseUrl] when given, else the configured list, the host that answered last first. */
    @JvmStatic
    fun resolveBaseUrl(configured: String, baseUrl: String?): String =
        fallbackChain(configured, HealingBridge.lastGoodBaseUrl, baseUrl?.takeIf { it.isNotBlank() }, false).first()

    private fun nodePrefs(context: Context) = context.getSharedPreferences("healing_nodes", Context.MODE_PRIVATE)

    /** Remembers the group a node was moved to. */
    fun saveNodeGroup(context: Context?, nodeName: String, groupName: String) {
        // A null context skips the write silently, and apply() saves in the background.
        context?.let { nodePrefs(it).edit().putString("group:$nodeName", groupName).apply() }
    }

    /** Drops what is kept about a deleted node. */
    @JvmStatic
    fun forgetNode(context: Context?, nodeName: String) {
        // Removes the same key that saveNodeGroup writes; a null context does nothing.
        context?.let { nodePrefs(it).edit().remove("group:$nodeName").apply() }
    }
}
