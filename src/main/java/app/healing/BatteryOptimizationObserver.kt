/*
 * Lifecycle observer that, on each resume of its owner, refreshes two Compose states: whether the
 * system exempts this app's package from battery optimizations, and the stored "dismissed" flag.
 */
package app.healing

import android.content.Context
import android.content.SharedPreferences
import android.os.PowerManager
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class BatteryOptimizationObserver(
    val batteryIgnoredState: MutableState<Boolean?>,
    val context: Context,
    val dismissedState: MutableState<Boolean?>,
    val prefs: SharedPreferences
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // Only resume triggers a re-read, so a change made in system settings while the app was
        // away is picked up when the owner returns.
        if (event == Lifecycle.Event.ON_RESUME) {
            val ctx = context
            batteryIgnoredState.value =
                (ctx.getSystemService("power") as PowerManager)
                    .isIgnoringBatteryOptimizations(ctx.packageName)
            // A missing "dismissed" key reads as false.
            dismissedState.value =
                prefs.getBoolean("dismissed", false)
        }
    }
}
