// Stand-in for CameraX (androidx.camera), which no registry here serves: it plays the camera
// device with the picture that system property didit.camera.image names (didit.camera.rotation).
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class CameraInfo internal constructor(val lensFacing: Int) {
    val cameraSelector: CameraSelector
        get() = if (lensFacing == CameraSelector.LENS_FACING_FRONT) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
}

class CameraControl internal constructor() {
    @Volatile internal var zoomRatio = 1f

    /**
     * Takes any ratio and returns nothing, whereas CameraX returns a ListenableFuture that fails
     * for a ratio outside the camera's range.
     */
    fun setZoomRatio(ratio: Float) { zoomRatio = ratio }
}

/** A bound camera: sends its picture to the bound analysis at 15 frames a second until unbound. */
class Camera internal constructor(val cameraInfo: CameraInfo, private val useCases: List<UseCase>) {
    val cameraControl = CameraControl()
    /**
     * With didit.camera.image unset or undecodable, frame() is null, so analysis gets no frames
     * and takePicture calls onError.
     */
    private val picture = System.getProperty("didit.camera.image")?.let { BitmapFactory.decodeFile(it) }
    private val rotation = System.getProperty("didit.camera.rotation")?.toInt() ?: 0
    private val timer = Executors.newSingleThreadScheduledExecutor()

    init {
        useCases.forEach { it.camera = this }
        timer.scheduleAtFixedRate({
            frame()?.let { image -> useCases.filterIsInstance<ImageAnalysis>().forEach { it.deliver(image) } }
        }, 0, 66, TimeUnit.MILLISECONDS)
    }

    /** The picture as the sensor sees it now: cropped to the zoom ratio and scaled back. */
    internal fun frame(): ImageProxy? = picture?.let {
        val w = (it.width / cameraControl.zoomRatio).toInt()
        val h = (it.height / cameraControl.zoomRatio).toInt()
        val crop = Bitmap.createBitmap(it, (it.width - w) / 2, (it.height - h) / 2, w, h)
        ImageProxy(Bitmap.createScaledBitmap(crop, it.width, it.height, true), rotation, System.nanoTime())
    }

    internal fun close() {
        timer.shutdownNow()
        useCases.forEach { if (it.camera === this) it.camera = null }
    }
}

abstract class UseCase {
    @Volatile internal var camera: Camera? = null
}

class ImageInfo internal constructor(val rotationDegrees: Int, val timestamp: Long)

class ImageProxy internal constructor(private val bitmap: Bitmap, rotationDegrees: Int, timestamp: Long) {
    val width get() = bitmap.width
    val height get() = bitmap.height
    val imageInfo = ImageInfo(rotationDegrees, timestamp)
    internal var onClose = {}

    fun toBitmap(): Bitmap = bitmap

    /**
     * Only lets the analysis take its next frame, and the bitmap stays readable, unlike a closed
     * CameraX ImageProxy.
     */
    fun close() = onClose()
}

class ImageAnalysis private constructor() : UseCase() {
    class Builder {
        fun build() = ImageAnalysis()
    }

    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    private var target: Pair<Executor, Analyzer>? = null
    private val busy = AtomicBoolean()

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) { target = executor to analyzer }

    /** Keeps only the latest frame: one comes while the analyzer still holds another is dropped. */
    internal fun deliver(image: ImageProxy) {
        val (executor, analyzer) = target ?: return
        if (!busy.compareAndSet(false, true)) return
        image.onClose = { busy.set(false) }
        executor.execute { analyzer.analyze(image) }
    }
}

class ImageCaptureException(message: String) : Exception(message)

class ImageCapture private constructor() : UseCase() {
    class Builder {
        fun build() = ImageCapture()
    }

    abstract class OnImageCapturedCallback {
        open fun onCaptureSuccess(image: ImageProxy) {}
        open fun onError(exception: ImageCaptureException) {}
    }

    fun takePicture(executor: Executor, callback: OnImageCapturedCallback) {
        val image = camera?.frame()
        executor.execute {
            if (image != null) callback.onCaptureSuccess(image) else callback.onError(ImageCaptureException("Camera is not bound"))
        }
    }
}
