// Stand-in for the phone's camera, used by tests and runs only: never by the app.
package stubs

import android.graphics.Rect
import androidx.camera.core.CameraXConfig
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.CameraDeviceSurfaceManager
import androidx.camera.core.impl.CameraFactory
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.UseCaseConfigFactory
import androidx.camera.core.impl.utils.ExifData
import androidx.camera.core.impl.utils.futures.Futures
import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.common.util.concurrent.ListenableFuture
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

/**
 * This machine has no camera and Robolectric has no CameraX implementation (camera-camera2). So:
 *  - [install] gives CameraX, through its own hook ProcessCameraProvider.configureInstance, a camera
 *    implementation that finds no camera, so ProcessCameraProvider.getInstance completes as on a
 *    phone and binding finds no camera to open;
 *  - [ShadowImageAnalysis] (a Robolectric shadow: list it in @Config(shadows=...)) records the
 *    analyzer the app registers with ImageAnalysis.setAnalyzer, then registers it for real;
 *  - [showQrCode] hands that analyzer, on the app's own analysis executor, a frame ([QrFrame])
 *    whose luminance plane carries a QR code, as CameraX does with each camera frame.
 */
object CameraStandIn {
    fun install() {
        ShadowImageAnalysis.registered = null
        // CameraX takes one configuration per process; a later test keeps the first one.
        runCatching { ProcessCameraProvider.configureInstance(noCameraConfig()) }
    }

    /** Waits (running [idle] between looks) until the app has registered an analyzer. */
    fun awaitAnalyzer(idle: () -> Unit): Pair<Executor, ImageAnalysis.Analyzer> {
        repeat(250) {
            idle()
            ShadowImageAnalysis.registered?.let { return it }
            Thread.sleep(20)
        }
        error("the app registered no ImageAnalysis analyzer")
    }

    /** Shows [text] as a QR code to the registered analyzer and waits until it has analysed the frame. */
    fun showQrCode(text: String, idle: () -> Unit) {
        val (executor, analyzer) = awaitAnalyzer(idle)
        val done = CountDownLatch(1)
        executor.execute {
            try { analyzer.analyze(QrFrame(text)) } finally { done.countDown() }
        }
        check(done.await(10, TimeUnit.SECONDS)) { "the analyzer did not finish" }
        idle()
    }

    private fun noCameraConfig(): CameraXConfig = CameraXConfig.Builder()
        .setCameraFactoryProvider { _, _, _, _, _, _ -> empty(CameraFactory::class.java) }
        .setDeviceSurfaceManagerProvider { _, _, _ -> empty(CameraDeviceSurfaceManager::class.java) }
        .setUseCaseConfigFactoryProvider { empty(UseCaseConfigFactory::class.java) }
        .build()

    /** An implementation of [type] with nothing in it: empty sets and lists, no camera, no listener. */
    private fun <T> empty(type: Class<T>): T = type.cast(
        Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, method, args ->
            when {
                method.name == "toString" -> "no camera"
                method.name == "hashCode" -> System.identityHashCode(proxy)
                method.name == "equals" -> proxy === args?.get(0)
                method.returnType == Set::class.java -> emptySet<Any>()
                method.returnType == List::class.java -> emptyList<Any>()
                method.returnType == ListenableFuture::class.java -> Futures.immediateFuture(emptyList<Any>())
                method.returnType == java.lang.Boolean.TYPE -> false
                method.returnType == Integer.TYPE -> 0
                method.returnType.isInterface -> empty(method.returnType)
                else -> null
            }
        },
    )
}

@Implements(ImageAnalysis::class, isInAndroidSdk = false)
class ShadowImageAnalysis {
    @RealObject
    private lateinit var realAnalysis: ImageAnalysis

    @Implementation
    fun setAnalyzer(executor: Executor, analyzer: ImageAnalysis.Analyzer) {
        registered = executor to analyzer
        reflector(ImageAnalysisReflector::class.java, realAnalysis).setAnalyzer(executor, analyzer)
    }

    @ForType(ImageAnalysis::class)
    interface ImageAnalysisReflector {
        @Direct
        fun setAnalyzer(executor: Executor, analyzer: ImageAnalysis.Analyzer)
    }

    companion object {
        @Volatile
        var registered: Pair<Executor, ImageAnalysis.Analyzer>? = null
    }
}

/** A YUV_420_888 camera frame of [size]² pixels whose luminance plane shows [text] as a QR code. */
class QrFrame(text: String, private val size: Int = 240) : ImageProxy {
    private val planes: Array<ImageProxy.PlaneProxy>
    private var crop = Rect(0, 0, size, size)

    init {
        val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        val luminance = ByteArray(size * size) { i -> if (code[i % size, i / size]) 0 else -1 }
        // The chroma planes are grey (128): a QR code carries nothing in colour.
        val chroma = ByteArray(size * size / 4) { -128 }
        planes = arrayOf(plane(luminance, size, 1), plane(chroma, size / 2, 1), plane(chroma.copyOf(), size / 2, 1))
    }

    private fun plane(bytes: ByteArray, rowStride: Int, pixelStride: Int) = object : ImageProxy.PlaneProxy {
        override fun getRowStride() = rowStride
        override fun getPixelStride() = pixelStride
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
    }

    override fun close() {}
    override fun getCropRect() = crop
    override fun setCropRect(rect: Rect?) { crop = rect ?: Rect(0, 0, size, size) }
    override fun getFormat() = android.graphics.ImageFormat.YUV_420_888
    override fun getHeight() = size
    override fun getWidth() = size
    override fun getPlanes() = planes
    override fun getImage(): android.media.Image? = null
    override fun getImageInfo(): ImageInfo = object : ImageInfo {
        override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
        override fun getTimestamp() = 0L
        override fun getRotationDegrees() = 0
        override fun populateExifData(exifBuilder: ExifData.Builder) {}
    }
}
