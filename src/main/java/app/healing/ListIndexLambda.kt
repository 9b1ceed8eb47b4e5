package app.healing

/**
 * Both kinds behave identically. items[index] still throws when the index is out of range.
 */
class ListIndexLambda(
    private val kind: Int,
    private val items: List<Any?>,
) : (Int) -> Any? {
    // Reads the item at the index, but the resulting content type is always null.
    override fun invoke(index: Int): Any? {
        return when (kind) {
            0 -> {
                items[index]
                null
            }
            else -> {
                items[index]
                null
            }
        }
    }
}
