/*
 * Stores the given query in queryText and clears queryError, the same way for every kind. Entering
 * a new query therefore always removes the previous error message.
 */
package app.healing

import androidx.compose.runtime.MutableState

class QueryResetCallback(
    private val queryText: MutableState<String>,
    private val queryError: MutableState<String>,
    private val kind: Int,
) : (String) -> Unit {
    override fun invoke(query: String) {
        when (kind) {
            0 -> {
                queryText.value = query
                queryError.value = ""
            }
            else -> {
                queryText.value = query
                queryError.value = ""
            }
        }
    }
}
