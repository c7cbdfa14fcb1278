/*
 * Disposal result that releases the video recorder, the document detection manager and the camera
 * manager when the owning effect leaves composition.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.runtime.DisposableEffectResult
import me.didit.sdk.core.ml.DocumentDetectionManager
import me.didit.sdk.core.ml.VideoSegmentRecorder
import me.didit.sdk.features.document.camera.CameraManager

class DocumentCaptureDisposableEffect(
    private val videoRecorder: VideoSegmentRecorder,
    private val detectionManager: DocumentDetectionManager,
    private val cameraManager: CameraManager,
) : DisposableEffectResult {
    override fun dispose() {
        // Cleanup runs recorder, then detection, then camera; an exception in one call skips the
        // later ones.
        videoRecorder.cleanup(); detectionManager.cleanup(); cameraManager.cleanup()
    }
}
