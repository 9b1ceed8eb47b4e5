/*
 * The push channel's four states, from connected down to disconnected.
 */
package app.healing

/** The push connection as the service publishes it and the status pill shows it. */
enum class ConnectionState {
    CONNECTED,
    CONNECTING,
    RECONNECTING,
    DISCONNECTED,
}
