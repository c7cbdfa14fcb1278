/*
 * Draws the face-capture overlay over the camera preview. An oval outline takes its colour from
 * the framing state, and a spinner shows while the first frame is awaited or a capture runs. At
 * the bottom come the instruction, a privacy-mode note, a manual capture button, and a row of zoom
 * chips ending in the caller's camera switch. The overlay holds no state of its own; every choice
 * goes back through the callbacks.
 */
package me.didit.sdk.features.face.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.features.face.detection.FramingState
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography

/** The oval the face goes in, coloured by [framingState], with the instruction and the camera controls below it. */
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
    // The oval is white with no face, amber while the user adjusts, and green once aligned. The
    // when covers all three FramingState values, so a new value will not compile until it is given
    // a colour.
    val frameColor = when (framingState) {
        FramingState.NONE -> Color.White
        FramingState.ADJUSTING -> Color(0xFFFFB300)
        FramingState.ALIGNED -> Color(0xFF22C55E)
    }
    Box(Modifier.fillMaxSize()) {
        Canvas(Modifier.fillMaxSize()) {
            // Both sides scale from the width, so the oval keeps its 7:9 shape on any screen; on a
            // 1000 px wide canvas it is 700 x 900 px.
            val oval = Size(size.width * 0.7f, size.width * 0.9f)
            // The oval is centred across the width, but the top gap is the spare height divided by
            // 2.5. On a 2000 px tall canvas with a 900 px oval it starts at 440 px, above the
            // centred 550 px.
            drawOval(frameColor, Offset((size.width - oval.width) / 2, (size.height - oval.height) / 2.5f), oval, style = Stroke(4.dp.toPx()))
        }
        // The spinner shows until the first camera frame arrives, and again while a capture is
        // running.
        if (!isFirstFrameReceived || isCapturing) {
            CircularProgressIndicator(Modifier.align(Alignment.Center), color = Color.White)
        }
        Column(
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().navigationBarsPadding().padding(DiditDimensions.spacingLG),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
        ) {
            Text(instruction, color = Color.White, style = DiditTypography.headline, textAlign = TextAlign.Center)
            if (isPrivacyMode) {
                Text(stringResource(R.string.face_privacy_mode), color = Color.White, style = DiditTypography.caption)
            }
            // The manual button is hidden while a capture runs, so it cannot start a second one.
            if (showManualButton && !isCapturing) {
                PrimaryButton(stringResource(R.string.face_take_photo), onManualCapture, Modifier.fillMaxWidth())
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM)) {
                // A single zoom level offers no choice, so chips appear only for two or more
                // levels.
                if (zoomLevels.size > 1) {
                    // Whole levels drop the decimal, so 1.0 reads "1x" and 2.5 reads "2.5x". The
                    // active level is drawn inverted, black text on a white chip.
                    zoomLevels.forEach { level ->
                        Text(
                            text = "${if (level % 1f == 0f) level.toInt() else level}x",
                            color = if (level == activeZoomLevel) Color.Black else Color.White,
                            style = DiditTypography.caption,
                            modifier = Modifier.clip(CircleShape)
                                .background(if (level == activeZoomLevel) Color.White else Color.Black.copy(alpha = 0.4f))
                                .clickable { onZoomLevelSelected(level) }
                                .padding(horizontal = DiditDimensions.spacingMD, vertical = DiditDimensions.spacingSM),
                        )
                    }
                }
                // The camera switch always ends the row, even when no zoom chips are shown.
                cameraSwitch()
            }
        }
    }
}
