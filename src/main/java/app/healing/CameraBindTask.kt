/*
 * Binds the back camera to a lifecycle with two use cases: a preview drawn into the given
 * PreviewView, and frame analysis by a QrCodeAnalyzer. That analyzer receives the shared
 * scanHandled state, the context and frameCallback. Control runs in this order: wait for the
 * provider, build both use cases, unbind everything, then bind. Any exception is logged and leaves
 * the preview empty.
 */
package app.healing

import android.content.Context
import android.util.Log
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.ExecutorService

class CameraBindTask(
    val cameraProviderFuture: ListenableFuture<ProcessCameraProvider>,
    val analysisExecutor: ExecutorService,
    val lifecycleOwner: LifecycleOwner,
    val previewView: PreviewView,
    val scanHandled: MutableState<Boolean>,
    val context: Context,
    val frameCallback: (String, String) -> Unit,
    ) : Runnable {
        override fun run() {
            try {
                // get() blocks the calling thread until the provider is ready; a failed future
                // throws here and lands in the catch below.
                val cameraProvider = cameraProviderFuture.get()

                val preview = Preview.Builder().build().also { p ->
                    p.setSurfaceProvider(previewView.surfaceProvider)
                }

                // With KEEP_ONLY_LATEST, frames that arrive while the analyzer is still busy on
                // analysisExecutor are dropped, so only the newest is analysed.
                val imageAnalysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                    .also { analysis ->
                        analysis.setAnalyzer(
                            analysisExecutor,
                            QrCodeAnalyzer(scanHandled, context, frameCallback),
                        )
                    }

                // Clearing earlier bindings first lets this task run again without the old use
                // cases staying bound alongside the new ones.
                cameraProvider.unbindAll()
                cameraProvider.bindToLifecycle(
                    lifecycleOwner,
                    CameraSelector.DEFAULT_BACK_CAMERA,
                    preview,
                    imageAnalysis,
                )
            } catch (e: Exception) {
                // Camera binding failed; the preview stays empty.
                Log.w("CameraBindTask", "camera binding failed", e)
            }
        }
    }
