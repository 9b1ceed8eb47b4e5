/*
 * Runs one of three device actions when called as a no-argument callback: sharing text through the
 * system chooser, tearing down the bridge connection, or opening a settings screen that lets the
 * app keep running in the background. The teardown clears the stored URLs and token, resets the
 * shared Compose state, clears HealingBridge's values, cancels the unique alert work and stops the
 * push service. The settings branch tries a chain of fallback screens, then writes back whether
 * the app is exempt from battery optimization.
 */
package app.healing

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.work.WorkManager

/**
 * kind picks the action. 0 shares the text held in settingsState, 1 disconnects the bridge, and
 * any other value opens autostart or battery settings. settingsState holds a different type for
 * each kind: a String read for 0, a BridgeConfig written by 1, a Boolean written by the
 * rest.
 */
internal class DeviceActionCallback(
    private val context: Context,
    settingsState: MutableState<*>,
    private val kind: Int,
) : () -> Unit {
    /**
     * The cast only silences the compiler, so nothing here checks that the state holds the type
     * each kind expects.
     */
    @Suppress("UNCHECKED_CAST")
    private val settingsState = settingsState as MutableState<Any?>

    override fun invoke() {
        val ctx = context
        when (kind) {
            0 -> {
                val sendIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    // The state must hold a String at this point, otherwise the action throws
                    // ClassCastException.
                    putExtra(Intent.EXTRA_TEXT, settingsState.value as String)
                }
                // The chooser makes the system show the app picker every time instead of going
                // straight to a default handler.
                ctx.startActivity(Intent.createChooser(sendIntent, "Отправить команду"))
            }
            1 -> {
                // commit() writes synchronously, so the URL keys are gone from storage before
                // anything below runs; the token removal on the next line uses apply(), which
                // writes asynchronously.
                ctx.getSharedPreferences("healing_bridge_prefs", Context.MODE_PRIVATE).edit()
                    .remove("bridge_url")
                    .remove("bridge_remote_url")
                    .remove("bridge_local_url")
                    .commit()
                SecureTokenStore.getPrefs(ctx).edit().remove("bridge_api_token").apply()
                // The positional arguments follow BridgeConfig's constructor order, and writing
                // the state recomposes any UI that reads it.
                settingsState.value = BridgeConfig("", "", "", "", "", false)
                HealingBridge.setBaseUrls("")
                HealingBridge.setApiToken("")
                // The name must match the one the alert work was enqueued under, or nothing is
                // cancelled.
                WorkManager.getInstance(ctx).cancelUniqueWork("healing_agent_alerts")
                Log.d("AlertWorker", "Alert worker cancelled")
                PushServiceControl.stopPushService(ctx)
            }
            else -> {
                // Opens the vendor autostart screen, falling back to battery optimization and app details settings.
                val ignorePrefs = {
                    val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                        .apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK }
                    ctx.startActivity(intent)
                }
                // A null result means the vendor has no known autostart screen; the null-safe
                // apply after the when sets NEW_TASK only on a non-null intent, which is needed
                // when the context is not an Activity.
                val intents = when (detectDeviceVendor()) {
                    DeviceVendor.XIAOMI -> Intent().apply {
                        component = ComponentName(
                            "com.miui.securitycenter",
                            "com.miui.permcenter.autostart.AutoStartManagementActivity",
                        )
                    }
                    DeviceVendor.HUAWEI, DeviceVendor.HONOR -> Intent().apply {
                        component = ComponentName(
                            "com.huawei.systemmanager",
                            "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
                        )
                    }
                    DeviceVendor.OPPO, DeviceVendor.REALME -> Intent().apply {
                        component = ComponentName(
                            "com.coloros.safecenter",
                            "com.coloros.safecenter.permission.startup.StartupAppListActivity",
                        )
                    }
                    DeviceVendor.ONEPLUS -> Intent().apply {
                        component = ComponentName(
                            "com.oneplus.security",
                            "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity",
                        )
                    }
                    DeviceVendor.VIVO -> Intent().apply {
                        component = ComponentName(
                            "com.vivo.permissionmanager",
                            "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
                        )
                    }
                    DeviceVendor.SAMSUNG -> Intent().apply {
                        component = ComponentName(
                            "com.samsung.android.lool",
                            "com.samsung.android.sm.battery.ui.BatteryActivity",
                        )
                    }
                    DeviceVendor.ASUS -> Intent().apply {
                        component = ComponentName(
                            "com.asus.mobilemanager",
                            "com.asus.mobilemanager.autostart.AutoStartActivity",
                        )
                    }
                    else -> null
                }?.apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK }
                // Without a vendor screen, target is the battery-optimization list, so a failure
                // makes ignorePrefs retry that same screen before falling back to app details.
                val target = intents ?: Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                    .apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK }
                // Each attempt is wrapped because starting a component that is absent on the
                // device throws; if the last fallback fails, the failure is swallowed.
                runCatching { ctx.startActivity(target) }
                    .onFailure {
                        runCatching(ignorePrefs)
                            .onFailure {
                                runCatching {
                                    ctx.startActivity(
                                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                                            // The package: URI makes the details screen open for
                                            // this app.
                                            data = Uri.fromParts("package", ctx.packageName, null)
                                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                        },
                                    )
                                }
                            }
                    }
                // startActivity returns before the user acts, so this read normally reflects the
                // setting as it was before the screen opened.
                val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
                settingsState.value = pm.isIgnoringBatteryOptimizations(ctx.packageName)
            }
        }
    }
}
