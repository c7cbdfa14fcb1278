package me.didit.sdk.features.face.detection

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.PointF
import android.media.FaceDetector
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import me.didit.sdk.R
import kotlin.math.abs

/** How the face sits in the frame: none found, to be adjusted, or well framed. */
enum class FramingState { NONE, ADJUSTING, ALIGNED }

enum class FaceInstruction(val stringRes: Int, val framingState: FramingState) {
    NO_FACE(R.string.face_instruction_no_face, FramingState.NONE),
    MOVE_CLOSER(R.string.face_instruction_move_closer, FramingState.ADJUSTING),
    MOVE_BACK(R.string.face_instruction_move_back, FramingState.ADJUSTING),
    CENTER(R.string.face_instruction_center, FramingState.ADJUSTING),
    HOLD_STILL(R.string.face_instruction_hold_still, FramingState.ALIGNED),
}

/** Longer side, in pixels, of the frame given to the detector. */
private const val DETECTION_SIDE = 320f

/** How long the face must stay well framed before the auto-capture. */
internal const val HOLD_STILL_MS = 1000L

/**
 * The instruction for a face whose eyes are [eyesDistance] apart around [mid] in an upright
 * [width] x [height] frame; a null [mid] means no face.
 */
internal fun faceInstruction(mid: PointF?, eyesDistance: Float, width: Int, height: Int): FaceInstruction = when {
    mid == null -> FaceInstruction.NO_FACE
    eyesDistance < width * 0.12f -> FaceInstruction.MOVE_CLOSER
    eyesDistance > width * 0.3f -> FaceInstruction.MOVE_BACK
    abs(mid.x - width / 2f) > width * 0.15f || abs(mid.y - height / 2f) > height * 0.15f -> FaceInstruction.CENTER
    else -> FaceInstruction.HOLD_STILL
}

/** Finds the face in camera frames with the framework's FaceDetector and tells the user how to frame it. */
class FaceDetectionManager {
    private val _currentInstruction = MutableStateFlow(FaceInstruction.NO_FACE)
    val currentInstruction: StateFlow<FaceInstruction> = _currentInstruction
    private val _isAutoDetectionEnabled = MutableStateFlow(false)
    val isAutoDetectionEnabled: StateFlow<Boolean> = _isAutoDetectionEnabled
    /** How long the user may try auto-capture before the manual button shows, in ms. */
    val manualButtonDelay: Long = 4000L
    @Volatile var autoDetectionFailureReason: String? = null
        private set

    private val main = Handler(Looper.getMainLooper())
    @Volatile private var onAutoCapture: (() -> Unit)? = null
    @Volatile private var captured = false
    @Volatile private var heldSince: Long? = null
    private var detector: FaceDetector? = null
    private var detectorSize = 0 to 0

    /** Starts the detector on a blank frame; if that fails, auto-detection stays off and the reason is kept. */
    suspend fun initialize(context: Context) {
        reset()
        try {
            FaceDetector(64, 64, 1).findFaces(Bitmap.createBitmap(64, 64, Bitmap.Config.RGB_565), arrayOfNulls(1))
            autoDetectionFailureReason = null
            _isAutoDetectionEnabled.value = true
        } catch (e: Throwable) {
            fail(e)
        }
    }

    /** Runs on the camera's thread: turns the frame upright, small, RGB_565 and even-wide, then looks for one face. */
    fun processFrame(bitmap: Bitmap, timestamp: Long, frameWidth: Int, frameHeight: Int, rotationDegrees: Int) {
        if (!_isAutoDetectionEnabled.value || captured) return
        try {
            val scale = minOf(1f, DETECTION_SIDE / maxOf(frameWidth, frameHeight))
            val matrix = Matrix().apply { postRotate(rotationDegrees.toFloat()); postScale(scale, scale) }
            val upright = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            val width = upright.width and 1.inv()
            val frame = Bitmap.createBitmap(upright, 0, 0, width, upright.height).copy(Bitmap.Config.RGB_565, false)
            val size = width to frame.height
            val faceDetector = detector?.takeIf { detectorSize == size }
                ?: FaceDetector(width, frame.height, 1).also { detector = it; detectorSize = size }
            val faces = arrayOfNulls<FaceDetector.Face>(1)
            val face = if (faceDetector.findFaces(frame, faces) > 0) faces[0] else null
            val mid = face?.let { PointF().apply { it.getMidPoint(this) } }
            update(faceInstruction(mid, face?.eyesDistance() ?: 0f, width, frame.height), timestamp / 1_000_000)
        } catch (e: RuntimeException) {
            fail(e)
        }
    }

    /** Shows [instruction]; once it has been HOLD_STILL for [HOLD_STILL_MS], auto-captures once on the main thread. */
    internal fun update(instruction: FaceInstruction, nowMs: Long) {
        _currentInstruction.value = instruction
        if (instruction != FaceInstruction.HOLD_STILL) {
            heldSince = null
            return
        }
        val since = heldSince ?: nowMs.also { heldSince = it }
        if (nowMs - since >= HOLD_STILL_MS && !captured) {
            captured = true
            main.post { onAutoCapture?.invoke() }
        }
    }

    fun setOnAutoCapture(callback: () -> Unit) {
        onAutoCapture = callback
    }

    /** The user captured by hand: no auto-capture follows. */
    fun handleManualCapture() {
        captured = true
    }

    fun reset() {
        captured = false
        heldSince = null
        onAutoCapture = null
        _currentInstruction.value = FaceInstruction.NO_FACE
    }

    fun cleanup() {
        onAutoCapture = null
        detector = null
    }

    private fun fail(e: Throwable) {
        autoDetectionFailureReason = "Face detector unavailable: $e"
        _isAutoDetectionEnabled.value = false
    }
}
