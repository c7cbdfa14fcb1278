package me.didit.sdk.core.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.media.ImageReader
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.Surface
import androidx.core.content.ContextCompat
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Captures a single photo from the front camera on Android using the Camera2 API,
 * without any UI.
 *
 * Uses [CameraManager] + [ImageReader].
 *
 * Example:
 * ```kotlin
 * val bitmap = FrontCameraCapture.capture(context)
 * ```
 */
object FrontCameraCapture {

    /**
     * Captures a photo from the front camera and returns it as a horizontally mirrored [Bitmap].
     *
     * Requires [android.Manifest.permission.CAMERA] to be granted before calling.
     * Runs on the main dispatcher and uses a background thread for Camera2 callbacks.
     *
     * @param context The [Context] used to query the system camera service.
     * @return The captured [Bitmap], or `null` if the capture failed, the permission
     *         is missing or no front camera is available.
     */
    suspend fun capture(context: Context): Bitmap? = withContext(Dispatchers.Main) {
        if (SdkLogger.isEnabled()) { Log.i("DiditSDK", "[FrontCameraCapture] capture() entered") }
        try {
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.CAMERA,
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                if (SdkLogger.isEnabled()) { Log.w("DiditSDK", "[FrontCameraCapture] Camera permission not granted") }
                return@withContext null
            }
            if (SdkLogger.isEnabled()) { Log.i("DiditSDK", "[FrontCameraCapture] Permission granted") }

            val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as? CameraManager
            if (cameraManager == null) {
                if (SdkLogger.isEnabled()) { Log.w("DiditSDK", "[FrontCameraCapture] Camera2Manager unavailable") }
                return@withContext null
            }

            val frontCameraId = findFrontCameraId(cameraManager)
            if (frontCameraId == null) {
                if (SdkLogger.isEnabled()) { Log.w("DiditSDK", "[FrontCameraCapture] No front camera available; cameraIds=${cameraManager.cameraIdList.toList()}") }
                return@withContext null
            }
            if (SdkLogger.isEnabled()) { Log.i("DiditSDK", "[FrontCameraCapture] Front camera id=$frontCameraId") }

            val handlerThread = HandlerThread("FrontCameraCapture").apply { start() }
            val handler = Handler(handlerThread.looper)

            try {
                if (SdkLogger.isEnabled()) { Log.i("DiditSDK", "[FrontCameraCapture] Starting captureWithCamera2") }
                return@withContext captureWithCamera2(
                    cameraManager = cameraManager,
                    cameraId = frontCameraId,
                    handler = handler,
                ).also {
                    if (SdkLogger.isEnabled()) { Log.i("DiditSDK", "[FrontCameraCapture] captureWithCamera2 returned bitmap=${it != null}") }
                }
            } finally {
                // Runs on success and on exception. quitSafely lets messages already queued on the
                // thread finish before it exits.
                handlerThread.quitSafely()
                if (SdkLogger.isEnabled()) { Log.i("DiditSDK", "[FrontCameraCapture] HandlerThread quit, returning") }
            }
        } catch (e: Exception) {
            // Any exception from the camera calls becomes a null result, matching the documented
            // return value.
            if (SdkLogger.isEnabled()) { Log.e("DiditSDK", "[FrontCameraCapture] Error: ${e.message}") }
            null
        }
    }

    fun findFrontCameraId(cameraManager: CameraManager): String? {
        for (id in cameraManager.cameraIdList) {
            val characteristics = cameraManager.getCameraCharacteristics(id)
            val facing = characteristics.get(CameraCharacteristics.LENS_FACING)
            // Returns the first front-facing id in list order. Back and external lenses are
            // skipped, and the result is null when no front camera exists.
            if (facing == CameraCharacteristics.LENS_FACING_FRONT) {
                return id
            }
        }
        return null
    }

    suspend fun captureWithCamera2(
        cameraManager: CameraManager,
        cameraId: String,
        handler: Handler,
    ): Bitmap? {
        if (SdkLogger.isEnabled()) { Log.i("DiditSDK", "[FrontCameraCapture] Opening camera $cameraId") }

        val cameraDevice = suspendCancellableCoroutine<CameraDevice?> { continuation ->
            val resumed = AtomicBoolean(false)

            cameraManager.openCamera(cameraId, object : CameraDevice.StateCallback() {
                override fun onOpened(camera: CameraDevice) {
                    if (SdkLogger.isEnabled()) { Log.i("DiditSDK", "[FrontCameraCapture] onOpened") }
                    // Only the first callback may resume. After onOpened, a later onDisconnected
                    // or onError can still fire, and resuming the continuation a second time would
                    // throw.
                    if (resumed.compareAndSet(false, true)) {
                        continuation.resume(camera)
                    }
                }

                override fun onDisconnected(camera: CameraDevice) {
                    if (SdkLogger.isEnabled()) { Log.w("DiditSDK", "[FrontCameraCapture] onDisconnected") }
                    // The device is closed here because null is returned and the caller never gets
                    // a handle it could close.
                    camera.close()
                    if (resumed.compareAndSet(false, true)) {
                        continuation.resume(null)
                    }
                }

                override fun onError(camera: CameraDevice, error: Int) {
                    if (SdkLogger.isEnabled()) { Log.e("DiditSDK", "[FrontCameraCapture] Camera open error: $error") }
                    camera.close()
                    if (resumed.compareAndSet(false, true)) {
                        continuation.resume(null)
                    }
                }
            }, handler)
        }

        if (cameraDevice == null) {
            if (SdkLogger.isEnabled()) { Log.w("DiditSDK", "[FrontCameraCapture] Camera device null after open attempt") }
            return null
        }

        try {
            val characteristics = cameraManager.getCameraCharacteristics(cameraId)
            val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            // First JPEG size within 1280x960, otherwise the last one listed
            val jpegSizes = map?.getOutputSizes(ImageFormat.JPEG)
            // Takes the first listed JPEG size that fits 1280x960, else the last one listed. With
            // sizes listed as 4032x3024, 1920x1080, 1280x720, 640x480 this picks 1280x720; if none
            // fit, it picks 640x480. The result depends on the order the map reports.
            val stillSize = jpegSizes
                ?.firstOrNull { it.width <= 1280 && it.height <= 960 }
                ?: jpegSizes?.lastOrNull()

            if (stillSize == null) {
                return null
            }

            // maxImages is 1 because exactly one still is requested.
            val imageReader = ImageReader.newInstance(
                stillSize.width,
                stillSize.height,
                ImageFormat.JPEG,
                1,
            )

            // The preview size uses the same 1280x960 bound and falls back to the still size when
            // no texture size fits.
            val previewSize = map?.getOutputSizes(SurfaceTexture::class.java)
                ?.firstOrNull { it.width <= 1280 && it.height <= 960 }
                ?: stillSize
            // This texture only serves as the output target for the preview stream. No frame is
            // taken from it.
            val surfaceTexture = SurfaceTexture(0)
            surfaceTexture.setDefaultBufferSize(previewSize.width, previewSize.height)
            val preview = Surface(surfaceTexture)

            if (SdkLogger.isEnabled()) { Log.i("DiditSDK", "[FrontCameraCapture] Creating capture session capture=${stillSize.width}x${stillSize.height} preview=${previewSize.width}x${previewSize.height}") }
            val session = try {
                suspendCancellableCoroutine<CameraCaptureSession?> { continuation ->
                    val resumed = AtomicBoolean(false)
                    val sessionCallback = object : CameraCaptureSession.StateCallback() {
                        override fun onConfigured(session: CameraCaptureSession) {
                            if (SdkLogger.isEnabled()) { Log.i("DiditSDK", "[FrontCameraCapture] Session configured") }
                            if (resumed.compareAndSet(false, true)) {
                                continuation.resume(session)
                            }
                        }

                        override fun onConfigureFailed(session: CameraCaptureSession) {
                            if (SdkLogger.isEnabled()) { Log.e("DiditSDK", "[FrontCameraCapture] Session configuration failed") }
                            if (resumed.compareAndSet(false, true)) {
                                continuation.resume(null)
                            }
                        }
                    }

                    // SessionConfiguration needs API 28. Older devices use the deprecated list-based
                    // overload, whose callbacks run on handler.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        @Suppress("DEPRECATION")
                        cameraDevice.createCaptureSession(
                            listOf(preview, imageReader.surface),
                            sessionCallback,
                            handler,
                        )
                    } else {
                        // On API 28 and later, session state callbacks arrive on this executor, which
                        // runs them on handler's thread like the older overload.
                        val sessionConfig = SessionConfiguration(
                            SessionConfiguration.SESSION_REGULAR,
                            listOf(
                                OutputConfiguration(preview),
                                OutputConfiguration(imageReader.surface),
                            ),
                            Executor { handler.post(it) },
                            sessionCallback,
                        )
                        cameraDevice.createCaptureSession(sessionConfig)
                    }
                }
            } catch (e: Exception) {
                // A device that was disconnected or errored fails the session creation: the reader
                // and surfaces are released as on the null path below.
                imageReader.close()
                preview.release()
                surfaceTexture.release()
                throw e
            }

            // The inner finally is not reached on this path, so the reader and surfaces are
            // released here. The device is still closed by the outer finally.
            if (session == null) {
                imageReader.close()
                preview.release()
                surfaceTexture.release()
                return null
            }

            try {
                if (SdkLogger.isEnabled()) { Log.i("DiditSDK", "[FrontCameraCapture] Starting repeating preview request") }
                val requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                    addTarget(preview)
                    set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
                    set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF)
                }

                // The repeating preview request keeps frames flowing so the auto controls can
                // adjust. Its frames go to the preview surface and are never read.
                session.setRepeatingRequest(requestBuilder.build(), null, handler)

                if (SdkLogger.isEnabled()) { Log.i("DiditSDK", "[FrontCameraCapture] Stabilizing 300ms") }
                // This is a fixed wait, not tied to any reported auto-exposure or focus state. It
                // lets the auto modes settle on the preview stream before the still is taken.
                delay(300)

                if (SdkLogger.isEnabled()) { Log.i("DiditSDK", "[FrontCameraCapture] Submitting still capture request") }
                val bitmap = suspendCancellableCoroutine<Bitmap?> { continuation ->
                    val resumed = AtomicBoolean(false)
                    imageReader.setOnImageAvailableListener({ reader ->
                        if (SdkLogger.isEnabled()) { Log.i("DiditSDK", "[FrontCameraCapture] onImageAvailable") }
                        // The bytes are copied out and the image is closed at once. A null image
                        // gives a null result instead of an exception.
                        val image = reader.acquireLatestImage()
                        val bytes: ByteArray? = if (image != null) {
                            // A JPEG image has a single plane that holds the compressed bytes.
                            val buffer = image.planes[0].buffer
                            val data = ByteArray(buffer.remaining())
                            buffer.get(data)
                            image.close()
                            data
                        } else {
                            if (SdkLogger.isEnabled()) { Log.w("DiditSDK", "[FrontCameraCapture] acquireLatestImage returned null") }
                            null
                        }

                        val result = bytes?.let { data ->
                            val decoded = BitmapFactory.decodeByteArray(data, 0, data.size)
                            // A failed decode stays null. Otherwise the front-camera frame is
                            // flipped horizontally, as the KDoc states.
                            decoded?.let { mirrorBitmap(it) }
                        }

                        // The image listener and onCaptureFailed share one flag, so whichever
                        // fires first decides the result and the other is ignored.
                        if (resumed.compareAndSet(false, true)) {
                            continuation.resume(result)
                        }
                    }, handler)

                    val captureBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE).apply {
                        addTarget(imageReader.surface)
                        set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
                        set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF)
                    }

                    session.capture(captureBuilder.build(), object :
                        CameraCaptureSession.CaptureCallback() {
                        override fun onCaptureFailed(
                            session: CameraCaptureSession,
                            request: CaptureRequest,
                            failure: CaptureFailure,
                        ) {
                            if (SdkLogger.isEnabled()) { Log.e("DiditSDK", "[FrontCameraCapture] Capture failed reason=${failure.reason}") }
                            if (resumed.compareAndSet(false, true)) {
                                continuation.resume(null)
                            }
                        }
                    }, handler)
                }
                if (SdkLogger.isEnabled()) { Log.i("DiditSDK", "[FrontCameraCapture] Capture suspendable returned bitmap=${bitmap != null}") }
                return bitmap
            } finally {
                if (SdkLogger.isEnabled()) { Log.i("DiditSDK", "[FrontCameraCapture] Stopping session, releasing surfaces") }
                // stopRepeating can throw if the session or device has already gone. The exception
                // is ignored so the remaining releases still run.
                try { session.stopRepeating() } catch (ignored: Exception) {}
                session.close()
                // The reader and surfaces are released only after the session that writes to them
                // is closed.
                imageReader.close()
                preview.release()
                surfaceTexture.release()
            }
        } finally {
            if (SdkLogger.isEnabled()) { Log.i("DiditSDK", "[FrontCameraCapture] Closing camera device") }
            // Runs on every path after a successful open, including when there are no JPEG sizes,
            // the session fails or the capture fails.
            cameraDevice.close()
        }
    }

    fun mirrorBitmap(bitmap: Bitmap): Bitmap {
        // The scale of -1 around x=0 flips the image. createBitmap keeps the result at the source
        // width and height, so the pixel at x=0 lands at x=width-1.
        val matrix = Matrix().apply { postScale(-1f, 1f) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
}
