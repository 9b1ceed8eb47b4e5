/*
 * Turns OkHttp WebSocket events into client state and service callbacks. Opening resets the
 * client's attempt counter, records "connected" and reports CONNECTED. Text frames pass straight
 * to the service's push callbacks. A close and a failure both go through lost, which records the
 * reason, reports a reconnecting state and asks the client to schedule the next attempt, unless
 * the client's stopped flag is set.
 */
package app.healing

import android.util.Log
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * The receive side of [PushSocketClient]: frames go to the service, and a lost socket schedules the
 * client's reconnect with backoff.
 */
internal class PushSocketListener(private val client: PushSocketClient) : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) {
        // A successful open restarts the backoff at its first step.
        client.attemptCount.set(0)
        client.lastStatus = "connected"
        Log.i(TAG, "connected")
        client.callbacks.service.pushCallbacks.onConnectionStateChanged(ConnectionState.CONNECTED)
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        client.callbacks.service.pushCallbacks.onInboundText(text)
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        // Answering the bridge's close frame completes the close, which then reaches onClosed.
        webSocket.close(1000, null)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        lost("closed $code")
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        // A failure without a message falls back to the exception's simple class name, so lost
        // always gets a string to store as lastStatus.
        lost(t.message ?: t.javaClass.simpleName)
    }

    private fun lost(reason: String) {
        // A client stopped on purpose (service destroyed or config replaced) stays quiet.
        if (client.stopped) return
        client.lastStatus = reason
        Log.w(TAG, "socket lost: $reason")
        client.callbacks.updateConnectionState(reason, reconnecting = true)
        client.scheduleReconnect()
    }

    companion object {
        private const val TAG = "HealingPushWS"
    }
}
