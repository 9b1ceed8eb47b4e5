package app.healing

import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-wide flag raised the first time the bridge refuses our token with HTTP 401;
 * observers of [authRejected] pause polling until re-pair.
 */
internal object AuthRejectedFlow {
    private const val TAG = "HealingAuth"

    val mutableAuthRejected = MutableStateFlow(false)
    val authRejected: StateFlow<Boolean> = mutableAuthRejected.asStateFlow()

    fun markUnauthorized(from: String) {
        // compareAndSet ensures only the first rejection logs and flips the flag. Later 401s do
        // nothing until something sets mutableAuthRejected back to false.
        if (mutableAuthRejected.compareAndSet(false, true)) {
            Log.w(TAG, "bridge refused our token (401) at $from — pausing polling until re-pair")
        }
    }
}
