package me.didit.sdk.features.document.camera

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap

/** Shows the camera's live frames; a new [restartSignal] restarts its session. */
@Composable
fun CameraPreview(cameraManager: CameraManager, modifier: Modifier, restartSignal: Int, onStarted: () -> Unit) {
    TODO("owned by a later issue")
}

class CameraZoomController {
    val zoomSnapshot: ImageBitmap? get() = TODO("owned by a later issue")
    val zoomLevels: List<Float> get() = TODO("owned by a later issue")
    val activeZoomLevel: Float get() = TODO("owned by a later issue")

    fun setZoomLevel(level: Float) {
        TODO("owned by a later issue")
    }
}

@Composable
fun rememberCameraZoomController(cameraManager: CameraManager): CameraZoomController = TODO("owned by a later issue")

@Composable
fun ZoomSnapshotOverlay(zoomSnapshot: ImageBitmap?, modifier: Modifier) {
    TODO("owned by a later issue")
}

object ImageProcessor {
    fun resizeForDisplay(bitmap: Bitmap): Bitmap = TODO("owned by a later issue")
}
