package me.didit.sdk.features.document.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import me.didit.sdk.R
import java.util.concurrent.Executors

data class CameraOption(val id: String, val label: String, val isFront: Boolean, val selector: CameraSelector)

/** Runs one camera session: frames to a handler, and still pictures. */
class CameraManager(private val context: Context, private val selector: CameraSelector, private val isFront: Boolean) {
    private val firstFrame = MutableStateFlow(false)
    val isFirstFrameReceived: StateFlow<Boolean> = firstFrame

    /** The latest frame as the user sees it: upright, and mirrored for a front camera. */
    internal val previewFrame = MutableStateFlow<Bitmap?>(null)
    internal var camera: Camera? = null
    internal var zoomRatio = 1f
        set(value) {
            field = value
            camera?.cameraControl?.setZoomRatio(value)
        }

    private val executor = Executors.newSingleThreadExecutor()
    private val analysis = ImageAnalysis.Builder().build()
    private val imageCapture = ImageCapture.Builder().build()
    private var provider: ProcessCameraProvider? = null
    @Volatile private var frameHandler: ((Bitmap, Long, Int, Int, Int) -> Unit)? = null
    @Volatile private var processingEnabled = false

    init {
        analysis.setAnalyzer(executor) { image ->
            // Closing in finally: an image left open would stop the analysis for good.
            try {
                val bitmap = image.toBitmap()
                val rotation = image.imageInfo.rotationDegrees
                firstFrame.value = true
                previewFrame.value = transform(bitmap, rotation, isFront)
                if (processingEnabled) frameHandler?.invoke(bitmap, image.imageInfo.timestamp, image.width, image.height, rotation)
            } finally {
                image.close()
            }
        }
    }

    fun setFrameHandler(handler: (bitmap: Bitmap, timestamp: Long, frameWidth: Int, frameHeight: Int, rotationDegrees: Int) -> Unit) {
        frameHandler = handler
    }

    fun setFrameProcessingEnabled(enabled: Boolean) {
        processingEnabled = enabled
    }

    /** Binds frame analysis and still capture to the camera [selector] names; called again, restarts the session. */
    internal suspend fun startSession(lifecycleOwner: LifecycleOwner) {
        val cameraProvider = ProcessCameraProvider.awaitInstance(context)
        provider = cameraProvider
        cameraProvider.unbind(analysis, imageCapture)
        camera = cameraProvider.bindToLifecycle(lifecycleOwner, selector, analysis, imageCapture).also {
            it.cameraControl.setZoomRatio(zoomRatio)
        }
    }

    /** Takes a still picture, turned upright; the callback runs on the main thread. */
    fun capturePhoto(callback: (Bitmap?, Exception?) -> Unit) {
        imageCapture.takePicture(ContextCompat.getMainExecutor(context), object : ImageCapture.OnImageCapturedCallback() {
            override fun onCaptureSuccess(image: ImageProxy) {
                val bitmap = transform(image.toBitmap(), image.imageInfo.rotationDegrees, false)
                image.close()
                callback(bitmap, null)
            }

            override fun onError(exception: ImageCaptureException) = callback(null, exception)
        })
    }

    fun stopSession() {
        provider?.unbind(analysis, imageCapture)
        camera = null
    }

    fun cleanup() {
        stopSession()
        executor.shutdown()
    }

    companion object {
        suspend fun availableCameraOptions(context: Context): List<CameraOption> =
            ProcessCameraProvider.awaitInstance(context).availableCameraInfos.mapIndexed { index, info ->
                val isFront = info.lensFacing == CameraSelector.LENS_FACING_FRONT
                val label = context.getString(if (isFront) R.string.camera_front else R.string.camera_back)
                CameraOption(index.toString(), label, isFront, info.cameraSelector)
            }

        private fun transform(bitmap: Bitmap, rotationDegrees: Int, mirror: Boolean): Bitmap {
            if (rotationDegrees == 0 && !mirror) return bitmap
            val matrix = Matrix().apply {
                postRotate(rotationDegrees.toFloat())
                if (mirror) postScale(-1f, 1f)
            }
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        }
    }
}
