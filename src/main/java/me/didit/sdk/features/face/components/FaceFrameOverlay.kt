package me.didit.sdk.features.face.components

import androidx.compose.runtime.Composable
import me.didit.sdk.features.face.detection.FramingState

@Composable
fun FaceFrameOverlay(
    instruction: String,
    framingState: FramingState,
    isCapturing: Boolean,
    showManualButton: Boolean,
    isPrivacyMode: Boolean,
    zoomLevels: List<Float>,
    activeZoomLevel: Float,
    isFirstFrameReceived: Boolean,
    onZoomLevelSelected: (Float) -> Unit,
    cameraSwitch: @Composable () -> Unit,
    onManualCapture: () -> Unit,
) {
    TODO("owned by a later issue")
}
