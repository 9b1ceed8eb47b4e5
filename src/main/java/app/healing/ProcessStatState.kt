/*
 * Holds one process row's pid, user, CPU, memory and command as strings.
 */
package app.healing

data class ProcessStatState(
    val pid: String,
    val user: String,
    val cpu: String,
    val mem: String,
    val command: String,
)
