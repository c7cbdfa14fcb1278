package me.didit.sdk.features.document.camera

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** How long the snapshot covers the preview after a zoom change, while the zoomed frames arrive. */
private const val ZOOM_SNAPSHOT_MS = 300L

/** Longer side, in pixels, of a picture resized for display. */
private const val DISPLAY_MAX_SIDE = 1280

/** Shows the camera's live frames; a new [restartSignal] restarts its session. */
@Composable
fun CameraPreview(cameraManager: CameraManager, modifier: Modifier, restartSignal: Int, onStarted: () -> Unit) {
    val lifecycleOwner = LocalLifecycleOwner.current
    LaunchedEffect(cameraManager, restartSignal) {
        cameraManager.startSession(lifecycleOwner)
        onStarted()
    }
    DisposableEffect(cameraManager) {
        onDispose { cameraManager.stopSession() }
    }
    val frame by cameraManager.previewFrame.collectAsState()
    Box(modifier.background(Color.Black)) {
        frame?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
    }
}

class CameraZoomController(private val cameraManager: CameraManager, private val scope: CoroutineScope) {
    /** The last frame before a zoom change, shown over the preview for a moment. */
    var zoomSnapshot by mutableStateOf<ImageBitmap?>(null)
        private set
    val zoomLevels: List<Float> = listOf(1f, 2f)
    var activeZoomLevel by mutableFloatStateOf(1f)
        private set

    fun setZoomLevel(level: Float) {
        if (level == activeZoomLevel) return
        zoomSnapshot = cameraManager.previewFrame.value?.asImageBitmap()
        activeZoomLevel = level
        cameraManager.zoomRatio = level
        scope.launch {
            delay(ZOOM_SNAPSHOT_MS)
            zoomSnapshot = null
        }
    }
}

@Composable
fun rememberCameraZoomController(cameraManager: CameraManager): CameraZoomController {
    val scope = rememberCoroutineScope()
    return remember(cameraManager) { CameraZoomController(cameraManager, scope) }
}

@Composable
fun ZoomSnapshotOverlay(zoomSnapshot: ImageBitmap?, modifier: Modifier) {
    if (zoomSnapshot != null) Image(zoomSnapshot, null, modifier.fillMaxSize(), contentScale = ContentScale.Crop)
}

object ImageProcessor {
    /** Scales [bitmap] down so its longer side is at most DISPLAY_MAX_SIDE; a smaller one is returned as is. */
    fun resizeForDisplay(bitmap: Bitmap): Bitmap {
        val scale = DISPLAY_MAX_SIDE.toFloat() / maxOf(bitmap.width, bitmap.height)
        if (scale >= 1f) return bitmap
        return Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true)
    }
}
