package me.didit.sdk.features.document.camera

import android.content.Context
import android.graphics.Bitmap
import androidx.camera.core.CameraSelector
import kotlinx.coroutines.flow.StateFlow

data class CameraOption(val id: String, val label: String, val isFront: Boolean, val selector: CameraSelector)

/** Runs one camera session: frames to a handler, and still pictures. */
class CameraManager(private val context: Context, private val selector: CameraSelector, private val isFront: Boolean) {
    val isFirstFrameReceived: StateFlow<Boolean> get() = TODO("owned by a later issue")

    fun setFrameHandler(handler: (bitmap: Bitmap, timestamp: Long, frameWidth: Int, frameHeight: Int, rotationDegrees: Int) -> Unit) {
        TODO("owned by a later issue")
    }

    fun setFrameProcessingEnabled(enabled: Boolean) {
        TODO("owned by a later issue")
    }

    fun capturePhoto(callback: (Bitmap?, Exception?) -> Unit) {
        TODO("owned by a later issue")
    }

    fun stopSession() {
        TODO("owned by a later issue")
    }

    fun cleanup() {
        TODO("owned by a later issue")
    }

    companion object {
        suspend fun availableCameraOptions(context: Context): List<CameraOption> = TODO("owned by a later issue")
    }
}
