/*
 * An IllegalStateException subtype whose two-argument constructor passes only the message upward.
 */
package app.healing

class BridgeStateException : IllegalStateException {
    constructor(message: String) : super(message)
    constructor(message: String?, variant: Int) : super(message)
}
