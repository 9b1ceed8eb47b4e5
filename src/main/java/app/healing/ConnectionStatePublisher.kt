/*
 * Records a lost or retrying connection on the PushService. It sets lastState, refreshes the
 * notification and publishes the matching ConnectionState, and does nothing once the service is
 * destroyed.
 */
package app.healing

import com.fennemex.android.PushService

internal class ConnectionStatePublisher(
    val service: PushService
) {
    fun updateConnectionState(reason: String, reconnecting: Boolean) {
        if (service.destroyed) return
        service.lastState = if (reconnecting) "reconnecting" else "disconnected"
        // The reason is shown only in the reconnecting text.
        val text = if (reconnecting) {
            "Переподключение… ($reason)"
        } else {
            "Соединение разорвано"
        }
        service.updateNotification("WarpFleet ${service.lastState}", text)
        service.publishState(if (reconnecting) ConnectionState.RECONNECTING else ConnectionState.DISCONNECTED)
    }
}
