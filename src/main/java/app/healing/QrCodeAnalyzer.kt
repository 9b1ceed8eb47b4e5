/*
 * Connects CameraX frame analysis to the pairing callback, using a shared Compose state flag so
 * that only one scan is acted on while frames keep arriving.
 */
package app.healing

import android.content.Context
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat

/**
 * The analyzer CameraBindTask registers: each frame is decoded as a QR code and read as a bridge
 * code ({"url", "token"}); frames without one are dropped. Only the first bridge code goes
 * through: it sets scanHandled and reaches onScanned(url, token) on the main thread.
 */
class QrCodeAnalyzer(
    private val scanHandled: MutableState<Boolean>,
    private val context: Context,
    private val onScanned: (String, String) -> Unit,
) : ImageAnalysis.Analyzer {
    override fun analyze(image: ImageProxy) {
        val text = decodeQrCode(image)
        // Closed at once, so CameraX can deliver the next frame.
        image.close()
        val parsed = text?.let { parseBridgeQr(it) } ?: return
        // The flag is set here, before the callback is posted, and onScanned runs later on the
        // main thread; setting it first stops later frames from queuing a second callback before
        // the first one has run.
        if (!scanHandled.value) {
            scanHandled.value = true
            ContextCompat.getMainExecutor(context).execute { onScanned(parsed.first, parsed.second) }
        }
    }
}
