package app.healing

/**
 * The kind is ignored. Every invocation calls the wrapped action once.
 */
class ActionWrapper(
    private val kind: Int,
    private val action: () -> Unit,
) : () -> Unit {
    /** A row's callback for one incident: [RunnableLambda] hands the incident to [action]. */
    constructor(action: (IncidentState) -> Unit, item: IncidentState, kind: Int) : this(kind, RunnableLambda(action, item, kind)::invoke)

    override fun invoke() {
        action()
    }
}
