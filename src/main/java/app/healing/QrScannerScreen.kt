/*
 * Shows a camera-based QR scanner inside a full-screen dialog. QrScannerScreenDialog owns what
 * must outlive recomposition: a single-thread executor, a scanHandled flag and the QrScannerScreen
 * instance built from them, and it shuts the executor down and releases the camera when it leaves
 * composition. QrScannerScreen draws the camera preview through an AndroidView whose factory
 * receives the executor, lifecycle owner, flag and result callback, with a prompt and a back
 * button laid over it.
 */
package app.healing

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.concurrent.Executors
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.ExecutorService

/**
 * Implements the composable function type so the dialog can remember one instance and call it as
 * screen(); everything it uses is passed in by the caller.
 */
class QrScannerScreen(
    @JvmField val executor: ExecutorService,
    @JvmField val onResult: (String, String) -> Unit,
    @JvmField val lifecycleOwner: LifecycleOwner,
    @JvmField val state: MutableState<Boolean>,
    @JvmField val onBack: () -> Unit,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        val spacing = 16.dp
        Box(
            modifier = Modifier.fillMaxWidth().safeDrawingPadding()
                .clip(RoundedCornerShape(spacing))
                .background(Color.Black)
        ) {
            // Camera preview factory is rebuilt only when its inputs change. state is not
            // checked, so a new state object alone keeps the factory built with the earlier one.
            val previewFactory = remember(executor, onResult, lifecycleOwner) {
                cameraPreviewFactory(executor, lifecycleOwner, state, onResult)
            }
            // The preview fills the box, and the column below is drawn after it, so the prompt and
            // button sit on top of the camera image.
            AndroidView(factory = previewFactory, modifier = Modifier.fillMaxSize())

            Column(modifier = Modifier.fillMaxSize().padding(spacing)) {
                val labelColor = Color.White
                Text(
                    "Наведите камеру на QR-код",
                    color = labelColor,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyLarge,
                )
                // The back button only calls onBack, which the dialog wires to its own onDismiss.
                Button(
                    onClick = onBack,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = labelColor.copy(alpha = 0.2f), contentColor = labelColor),
                    content = ScannerLambdas.backButtonContent,
                )
            }
        }
    }
}

/**
 * The scanner as a full-screen dialog: one analysis thread for as long as it is shown; the first
 * bridge code goes to [onResult], "Назад" or the system back to [onDismiss].
 */
@Composable
fun QrScannerScreenDialog(onResult: (String, String) -> Unit, onDismiss: () -> Unit) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // remember keeps one executor across recompositions; without it each recomposition would
    // create a new thread.
    val executor = remember { Executors.newSingleThreadExecutor() }
    val context = LocalContext.current
    // Keyed on the remembered executor, so disposal runs when the dialog leaves composition;
    // shutdown lets queued tasks finish but accepts no new ones.
    DisposableEffect(executor) { onDispose { executor.shutdown(); releaseCamera(context) } }
    // Starts false for each newly shown dialog and reaches the preview factory through the screen.
    val scanHandled = remember { mutableStateOf(false) }
    // Rebuilt only when a key changes, so callers passing new lambdas on each recomposition get a
    // new screen, while scanHandled survives because it is remembered separately.
    val screen = remember(executor, onResult, lifecycleOwner, onDismiss) {
        QrScannerScreen(executor, onResult, lifecycleOwner, scanHandled, onDismiss)
    }
    // usePlatformDefaultWidth = false lets the dialog span the full screen width instead of the
    // platform's default dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        screen()
    }
}
