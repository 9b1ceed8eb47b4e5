/*
 * Defines the two events the push socket reports to its service: inbound text frames and
 * connection state changes.
 */
package app.healing

/** What the push socket hands to its service: each inbound text frame and each new state. */
interface PushSocketCallbacks {
    fun onInboundText(text: String)

    fun onConnectionStateChanged(state: ConnectionState)
}
