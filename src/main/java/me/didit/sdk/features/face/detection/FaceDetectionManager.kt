package me.didit.sdk.features.face.detection

import android.content.Context
import android.graphics.Bitmap
import kotlinx.coroutines.flow.StateFlow

enum class FramingState

enum class FaceInstruction(val stringRes: Int, val framingState: FramingState)

/** Finds the face in camera frames and tells the user how to frame it. */
class FaceDetectionManager {
    val currentInstruction: StateFlow<FaceInstruction> get() = TODO("owned by a later issue")
    val isAutoDetectionEnabled: StateFlow<Boolean> get() = TODO("owned by a later issue")
    val manualButtonDelay: Long get() = TODO("owned by a later issue")
    val autoDetectionFailureReason: String? get() = TODO("owned by a later issue")

    suspend fun initialize(context: Context) {
        TODO("owned by a later issue")
    }

    fun processFrame(bitmap: Bitmap, timestamp: Long, frameWidth: Int, frameHeight: Int, rotationDegrees: Int) {
        TODO("owned by a later issue")
    }

    fun setOnAutoCapture(callback: () -> Unit) {
        TODO("owned by a later issue")
    }

    fun handleManualCapture() {
        TODO("owned by a later issue")
    }

    fun reset() {
        TODO("owned by a later issue")
    }

    fun cleanup() {
        TODO("owned by a later issue")
    }
}
