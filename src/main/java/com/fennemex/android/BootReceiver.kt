/*
 * Receives boot broadcasts and hands off to PushServiceControl. The stored bridge token is read
 * only to decide whether to start the service, not passed on.
 */
package com.fennemex.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import app.healing.PushServiceControl
import app.healing.SecureTokenStore

/**
 * Starts PushService after boot or a "quick boot" power-on when a bridge
 * token is already stored.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without an action, or with any action other than the two boot ones, is
        // ignored.
        val action = intent.action ?: return
        val isBoot =
            action == Intent.ACTION_BOOT_COMPLETED ||
                action == "android.intent.action.QUICKBOOT_POWERON"
        if (!isBoot) return

        // Trimming makes a whitespace-only token count as missing, so a device that was never
        // paired does not start the service at boot.
        val token = SecureTokenStore.getBridgeToken(context).trim()
        if (token.isEmpty()) {
            Log.i(TAG, "no token on disk, skipping boot start")
            return
        }

        Log.i(TAG, "boot action=$action, starting PushService")
        PushServiceControl.startPushService(context)
    }

    companion object {
        private const val TAG = "HealingBoot"
    }
}
