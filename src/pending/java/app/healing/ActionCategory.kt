/*
 * Data class holding an action category's key, label, description and action id.
 */
package app.healing

data class ActionCategory(
    val key: String, val label: String, val desc: String, val actionId: String
)
