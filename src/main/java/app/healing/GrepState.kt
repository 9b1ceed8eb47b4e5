/*
 * Holds a grep query, its since value, nullable per-node results and a hit total.
 */
package app.healing

data class GrepState(
    val query: String,
    val since: String,
    val nodes: List<GrepNodeResult?>,
    val totalHits: Int,
    val error: String? = null,
)
