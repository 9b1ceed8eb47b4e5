/*
 * Holds the text and action data shown for a service flow. The hashCode and toString are written
 * out so that a recentOutcome slot, which has no property here, still takes its position: it adds
 * zero to the hash and prints as empty. Equality remains the data class's own comparison of the
 * twelve properties.
 */
package app.healing

data class ServiceFlowUi(
    val title: String,
    val focus: String,
    val badge: String,
    val intent: String,
    val version: String,
    val majorVersion: String,
    val summary: String,
    val next: String,
    val actionCount: Int,
    val actionTitles: ArrayList<String>,
    val primaryActionId: String?,
    val primaryActionTitle: String?
) {
    override fun hashCode(): Int {
        var result = title.hashCode()
        result = 31 * result + focus.hashCode()
        result = 31 * result + badge.hashCode()
        result = 31 * result + intent.hashCode()
        result = 31 * result + version.hashCode()
        result = 31 * result + majorVersion.hashCode()
        result = 31 * result + summary.hashCode()
        result = 31 * result + next.hashCode()
        result = 31 * result + actionCount
        // The list's hash follows its elements and their order, so changing the list while this
        // object sits in a hash set or map changes its bucket.
        result = 31 * result + actionTitles.hashCode()
        // recentOutcome is always empty and hashes to 0
        result = 31 * result
        result = 31 * result + (primaryActionId?.hashCode() ?: 0)
        result = 31 * result + (primaryActionTitle?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String =
        "ServiceFlowUi(title=$title, focus=$focus, badge=$badge, intent=$intent, version=$version, " +
            "majorVersion=$majorVersion, summary=$summary, next=$next, actionCount=$actionCount, " +
            "actionTitles=$actionTitles, recentOutcome=, primaryActionId=$primaryActionId, " +
            "primaryActionTitle=$primaryActionTitle)"
}
