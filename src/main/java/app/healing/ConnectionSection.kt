/*
 * Shows the push channel's state as a pill, with a card below it asking the user to exempt the app
 * from battery optimization. ConnectionSection collects PushService's state flow and passes each
 * value to ConnectionPill, which maps it to a label, a color and whether the dot pulses.
 * BatteryHintCard reads its dismissal flag from shared preferences and the current exemption from
 * PowerManager. It re-checks the exemption on every resume and hides itself once either value is
 * true. Its two buttons are handed the state holders they change.
 */
package app.healing

import android.content.Context
import android.os.PowerManager
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.fennemex.android.PushService

/**
 * ConnectedColor and DisconnectedColor color only the pill's dot; PendingColor also tints the
 * battery card and its open button.
 */
val ConnectedColor: Color = Color(0xFF6CD86C)
val PendingColor: Color = Color(0xFFFFC857)
val DisconnectedColor: Color = Color(0xFF888888)

@Composable
fun ConnectionSection(contentPadding: PaddingValues, modifier: Modifier = Modifier) {
    // This section recomposes on every new connection state.
    val state by PushService.connectionStateFlow.collectAsState()
    // The pill spans the full width, and the card sits under it only while the hint is still
    // needed.
    Column(modifier = modifier.padding(contentPadding)) {
        ConnectionPill(state = state, modifier = Modifier.fillMaxWidth())
        Spacer(modifier = Modifier.height(10.dp))
        // BatteryHintCard decides for itself whether to draw anything, so this call may render
        // nothing.
        BatteryHintCard(modifier = Modifier)
    }
}

@Composable
fun ConnectionPill(state: ConnectionState, modifier: Modifier) {
    // The when covers every ConnectionState, so adding a state fails to compile until it gets a
    // label, a color and a pulse flag here.
    val (label, tint, animated) = when (state) {
        ConnectionState.CONNECTED -> Triple("На связи", ConnectedColor, false)
        ConnectionState.CONNECTING -> Triple("Подключение…", PendingColor, true)
        ConnectionState.RECONNECTING -> Triple("Переподключение…", PendingColor, true)
        // The disconnected state is the only one whose label has a second part after the dot, and
        // it uses the grey color.
        ConnectionState.DISCONNECTED -> Triple("Нет канала · опрос раз в 15 мин", DisconnectedColor, false)
    }

    // The status dot pulses only while a connection is being established.
    val pillAlpha = if (animated) {
        // The transition is created only in the animated branch. It is dropped when the state
        // becomes CONNECTED or DISCONNECTED and starts fresh on the next pulse.
        val transition = rememberInfiniteTransition(label = "pill-pulse")
        // Each leg takes 700 ms and then reverses, so alpha goes 0.4 → 1 → 0.4 in 1.4 s and
        // repeats forever.
        val animation = infiniteRepeatable(
            animation = tween<Float>(durationMillis = 700),
            repeatMode = RepeatMode.Reverse,
        )
        transition.animateFloat(0.4f, 1f, animation, "pill-pulse-alpha").value
    } else {
        // States that do not pulse keep the dot fully opaque.
        1f
    }

    // The pill's own background is 5% white in a 20 dp rounded shape, whatever the state.
    Row(
        modifier = modifier
            .background(
                color = Color.White.copy(alpha = 0.05f),
                shape = RoundedCornerShape(20.dp),
            )
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // alpha is applied before background, so only the dot fades and the pill behind it does
        // not.
        Box(
            modifier = Modifier
                .size(8.dp)
                .alpha(pillAlpha)
                .background(tint, CircleShape),
        )
        // The label uses the theme's onSurface color, so only the dot carries the state color.
        Text(text = label, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
fun BatteryHintCard(modifier: Modifier = Modifier) {
    // The context supplies the preferences, PowerManager and the package name.
    val context = LocalContext.current
    // The lifecycle owner is the key of the observer effect below.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Read through the application context and remembered once. The dismissal flag lives in this
    // file under KEY_DISMISSED, so it survives restarts.
    val prefs = remember {
        context.applicationContext.getSharedPreferences("healing_battery_hint_prefs", Context.MODE_PRIVATE)
    }
    // The State object itself is kept, not only its delegate, so it can be handed to ActionRunner
    // below. isIgnoringState is kept the same way for DeviceActionCallback.
    val dismissedState = remember {
        // The saved flag is read only at first composition; later changes go through
        // dismissedState.
        mutableStateOf(prefs.getBoolean(KEY_DISMISSED, false))
    }
    var dismissed by dismissedState
    // This first exemption check runs once; the resume observer keeps the value current
    // afterwards.
    val isIgnoringState = remember {
        mutableStateOf(
            (context.getSystemService(Context.POWER_SERVICE) as PowerManager)
                .isIgnoringBatteryOptimizations(context.packageName),
        )
    }
    var isIgnoring by isIgnoringState

    // Keyed on the lifecycle owner, so a new owner registers the observer again. onDispose removes
    // the old one so it does not outlive the composable.
    DisposableEffect(lifecycleOwner) {
        // Events other than ON_RESUME are ignored.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // The exemption is re-read on every resume because it can change while the user is
                // in system settings. Once granted, the dismissal is saved, so the card stays
                // hidden even if the exemption is later revoked.
                isIgnoring = (context.getSystemService(Context.POWER_SERVICE) as PowerManager)
                    .isIgnoringBatteryOptimizations(context.packageName)
                if (isIgnoring) {
                    dismissed = true
                    // apply() writes in the background. The in-memory state set above already
                    // hides the card right away.
                    prefs.edit().putBoolean(KEY_DISMISSED, true).apply()
                }
            }
        }
        // Added when the effect starts. An owner that is already resumed delivers ON_RESUME to the
        // new observer right away, which triggers a re-check.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // The effect above must stay before this return. A hidden card still keeps its resume
    // observer, and moving the return above the effect would remove the observer whenever the card
    // hides.
    if (dismissed || isIgnoring) return

    // Vendor detection and the hint text are computed once while the card stays in composition,
    // not on every recomposition.
    val oem = remember { detectDeviceVendor() }
    // Exhaustive over DeviceVendor, so a new vendor needs its own hint here; OTHER gives the
    // generic settings path.
    val detail = remember {
        when (oem) {
            DeviceVendor.NOTHING -> "Nothing OS: разрешите запуск WarpFleet в фоновом режиме."
            DeviceVendor.XIAOMI -> "MIUI/HyperOS: AutoStart → включить WarpFleet, чтобы разрешить запуск в фоновом режиме."
            DeviceVendor.HUAWEI -> "EMUI: Protected apps → добавить WarpFleet. App launch → Manage manually → разрешить работу в фоне."
            DeviceVendor.HONOR -> "MagicOS/HONOR: Phone Manager → Auto-launch → включить WarpFleet."
            DeviceVendor.ONEPLUS -> "OxygenOS: Battery → Background management → WarpFleet → разрешить запуск в фоновом режиме."
            DeviceVendor.OPPO -> "ColorOS: Settings → Battery → App Battery Management → WarpFleet → разрешить фоновую работу."
            DeviceVendor.REALME -> "RealmeUI: Settings → Battery → App Battery Management → WarpFleet → разрешите запуск в фоне."
            DeviceVendor.VIVO -> "FuntouchOS / OriginOS: i Manager → Autostart Manager → включите WarpFleet и фоновую работу."
            DeviceVendor.SAMSUNG -> "OneUI: Apps → WarpFleet → Battery → Unrestricted, чтобы разрешить работу в фоновом режиме."
            DeviceVendor.ASUS -> "ZenUI: Mobile Manager → Auto-start Manager → WarpFleet → Allow."
            DeviceVendor.OTHER -> "Настройки → Приложения → WarpFleet → разрешите запуск в фоновом режиме."
        }
    }

    // Tinted with PendingColor at 10% on a 12 dp rounded background, with 14 dp of padding inside.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(PendingColor.copy(alpha = 0.1f), RoundedCornerShape(12.dp))
            .padding(14.dp),
    ) {
        Text(
            text = "Разрешите запуск в фоновом режиме",
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall,
        )
        Spacer(modifier = Modifier.height(6.dp))
        // The per-vendor detail text uses the dimmer onSurfaceVariant color.
        Text(text = detail, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        Spacer(modifier = Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Rebuilt only when its key changes, so the button keeps the same click handler across
            // recompositions.
            val openSettings = remember(context) { DeviceActionCallback(context, isIgnoringState, 2) }
            // DeviceActionCallback receives the isIgnoringState holder itself, not a copy of its
            // value.
            Button(
                onClick = openSettings,
                colors = ButtonDefaults.buttonColors(containerColor = PendingColor, contentColor = Color.Black),
            ) {
                Text("Открыть")
            }
            // ActionRunner receives the prefs and the dismissed State object itself, and is
            // rebuilt only when prefs changes.
            val hide = remember(prefs) { ActionRunner(prefs, 5, dismissedState) }
            TextButton(onClick = hide) {
                Text("Скрыть")
            }
        }
    }
}

/**
 * The key of the dismissal flag inside the battery-hint preferences file. Renaming it makes a
 * dismissed card reappear, because the old key is no longer read.
 */
private const val KEY_DISMISSED = "dismissed"
