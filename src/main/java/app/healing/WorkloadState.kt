/*
 * Names one workload, its unit and its status, all as plain strings.
 */
package app.healing

data class WorkloadState(
    val name: String,
    val unit: String,
    val status: String,
)
