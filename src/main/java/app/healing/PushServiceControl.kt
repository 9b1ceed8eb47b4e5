/*
 * Starts PushService as a foreground service, or stops it. Stopping also sets its shared
 * connection state to DISCONNECTED at once, without waiting for the service to publish it.
 */
package app.healing

import android.content.Context
import android.content.Intent
import com.fennemex.android.PushService

internal object PushServiceControl {
    fun startPushService(context: Context) {
        context.startForegroundService(Intent(context, PushService::class.java))
    }

    fun stopPushService(context: Context) {
        context.stopService(Intent(context, PushService::class.java))
        PushService._connectionState.value = ConnectionState.DISCONNECTED
    }
}
