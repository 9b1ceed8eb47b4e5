/*
 * Acts as a two-argument callback whose behaviour depends on kind. Kinds 0, 1 and 2 each store the
 * two arguments as a String pair in a MutableState. Any other kind moves an element of a mutable
 * string list from one index to another.
 */
package app.healing

import androidx.compose.runtime.MutableState

/**
 * p1 and p2 must match the casts for the chosen kind, otherwise a ClassCastException is thrown.
 */
private class UpdateHandler(private val kind: Int, private val value: Any?) : (Any?, Any?) -> Unit {
    override fun invoke(p1: Any?, p2: Any?) {
        when (kind) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val state = value as MutableState<Pair<String, String>>
                val url = p1 as String
                val token = p2 as String
                state.value = url to token
            }
            1 -> {
                @Suppress("UNCHECKED_CAST")
                val state = value as MutableState<Pair<String, String>>
                val url = p1 as String
                val token = p2 as String
                state.value = url to token
            }
            2 -> {
                @Suppress("UNCHECKED_CAST")
                val state = value as MutableState<Pair<String, String>>
                val url = p1 as String
                val token = p2 as String
                state.value = url to token
            }
            else -> {
                @Suppress("UNCHECKED_CAST")
                val items = value as MutableList<String>
                // Example: items [a, b, c] with from 0 and to 2. Removing a gives [b, c], then
                // inserting it at 2 gives [b, c, a]. The to index stays valid for add because
                // removal leaves one fewer element, and add accepts an index equal to the size.
                val from = p1 as Int
                val to = p2 as Int
                // Moves an item to a new position when both indices are valid
                if (from != to && from in items.indices && to in items.indices) {
                    val item = items.removeAt(from)
                    items.add(to, item)
                }
            }
        }
    }
}
