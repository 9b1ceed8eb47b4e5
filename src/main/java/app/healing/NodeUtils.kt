/*
 * Holds freshness-copy helpers and the node-name injection for install commands. applyNodeName
 * trims the name and checks it with NODE_NAME_REGEX (1–63 chars, starting with a letter or digit,
 * then letters, digits, dot, underscore or hyphen). A blank or invalid name, or a command that
 * does not end with "| sudo bash", leaves the command unchanged.
 */
package app.healing

fun ServerState.withFreshness(freshness: FreshnessState): ServerState {
    return copy(freshness = freshness)
}

fun ResourceDetailState.withFreshness(freshness: FreshnessState): ResourceDetailState {
    return copy(freshness = freshness)
}

fun TopSnapshotState.withFreshness(freshness: FreshnessState): TopSnapshotState {
    return copy(freshness = freshness)
}

private val NODE_NAME_REGEX = Regex("^[A-Za-z0-9][A-Za-z0-9._-]{0,62}$")

fun applyNodeName(installCommand: String, nodeName: String): String {
    val trimmedName = nodeName.trim()
    if (trimmedName.isBlank()) return installCommand
    if (!trimmedName.matches(NODE_NAME_REGEX)) return installCommand
    // Example: "… | sudo bash" with " edge-1 " becomes "… | sudo env WARPFLEET_NODE_NAME=edge-1
    // bash".
    return installCommand.replace(
        Regex("\\| sudo bash$"),
        "| sudo env WARPFLEET_NODE_NAME=$trimmedName bash"
    )
}

/** A node name as the install command takes it (see applyNodeName). */
object NodeNameValidator {
    /**
     * Does not trim, unlike applyNodeName, so " node" fails here but is accepted there.
     */
    fun isValid(name: String): Boolean = name.matches(NODE_NAME_REGEX)
}
