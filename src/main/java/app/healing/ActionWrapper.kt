package app.healing

/**
 * The kind is ignored. Every invocation calls the wrapped action once.
 */
class ActionWrapper(
    private val kind: Int,
    private val action: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        action()
    }
}
