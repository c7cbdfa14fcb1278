/*
 * Shows the face step and the upload sheet that sits over the camera. FaceStepView reads the
 * coordinator's flows and picks one of three screens: a spinner, the active liveness web page (or
 * its error with a retry), or the passive capture screen. Each screen is keyed on the
 * coordinator's attempt counter, so every restart builds it from scratch. FaceUploadStatusSheet
 * renders a FaceUploadState as a bottom sheet whose buttons hand the next step, a retry or a
 * restart back to the caller.
 */
package me.didit.sdk.features.face.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import me.didit.sdk.R
import me.didit.sdk.features.face.FaceCoordinator
import me.didit.sdk.features.face.models.FaceUploadState
import me.didit.sdk.features.face.webview.ActiveLivenessWebView
import me.didit.sdk.features.sandbox.ui.SandboxBanner
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/** The face step: the passive capture, or the active liveness page when the session asks for it. */
@Composable
fun FaceStepView(
    coordinator: FaceCoordinator,
    currentIndex: Int,
    totalSteps: Int,
    onDismiss: (() -> Unit)?,
    isBackendProcessing: Boolean,
) {
    val isActive by coordinator.isActiveLiveness.collectAsState()
    val attempt by coordinator.attempt.collectAsState()
    val activeError by coordinator.activeLivenessError.collectAsState()
    // isActiveLiveness stays null until the coordinator's start runs, so the spinner also covers
    // the gap before the mode is known.
    if (isBackendProcessing || isActive == null) {
        Box(Modifier.fillMaxSize().background(ThemeManager.background), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = ThemeManager.button1)
        }
    } else if (isActive == true) {
        Column(Modifier.fillMaxSize().background(ThemeManager.background)) {
            SandboxBanner()
            FeatureStepsHeader(currentIndex + 1, totalSteps, onDismiss)
            // The error is copied to a local val so it can be smart-cast to non-null; the
            // delegated property cannot be.
            val error = activeError
            if (error != null) {
                // Retry calls resetActiveLiveness, which clears the error and increments attempt,
                // so the web page below is loaded afresh.
                Message(stringResource(R.string.face_liveness_failed), error) {
                    PrimaryButton(stringResource(R.string.error_retry), coordinator::resetActiveLiveness, Modifier.fillMaxWidth())
                }
            } else {
                // A new attempt value drops the old WebView and all its page state, then builds a
                // fresh one for the same URL.
                key(attempt) {
                    ActiveLivenessWebView(
                        url = coordinator.activeLivenessUrl,
                        onReady = {},
                        onComplete = coordinator::handleActiveLivenessComplete,
                        onError = coordinator::handleActiveLivenessError,
                    )
                }
            }
        }
    } else {
        // The same keying gives the passive capture a fresh screen, with none of its remembered
        // state, on every restart.
        key(attempt) { PassiveFaceCaptureScreen(coordinator, currentIndex, totalSteps) }
    }
}

/**
 * The upload's progress and outcome, over the bottom of the camera. The backend's answer names the
 * next step, which onSuccess takes on, so onContinue is not needed.
 */
@Composable
fun FaceUploadStatusSheet(
    state: FaceUploadState,
    onRetry: () -> Unit,
    onSuccess: (NextStepResponse) -> Unit,
    @Suppress("UNUSED_PARAMETER") onContinue: (SessionCurrentStep) -> Unit,
    onRestartFace: () -> Unit,
) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        Column(
            Modifier.fillMaxWidth()
                .background(ThemeManager.background, RoundedCornerShape(topStart = DiditDimensions.spacingXL, topEnd = DiditDimensions.spacingXL))
                .navigationBarsPadding(),
        ) {
            // Idle and Uploading both fall to the else branch, so the sheet shows progress for
            // either.
            when (state) {
                is FaceUploadState.Success -> Message(stringResource(R.string.face_upload_success), null) {
                    // Continue passes the backend's next-step response from Success to onSuccess,
                    // which takes the flow on.
                    PrimaryButton(stringResource(R.string.common_continue), { onSuccess(state.nextStepData) }, Modifier.fillMaxWidth())
                }
                is FaceUploadState.Error -> Message(stringResource(R.string.face_upload_error), state.message) {
                    PrimaryButton(stringResource(R.string.error_retry), onRetry, Modifier.fillMaxWidth())
                    // Next to retrying the same upload, the user can go back and capture the face
                    // again.
                    TextButton(onRestartFace) { Text(stringResource(R.string.face_restart), color = ThemeManager.button1) }
                }
                else -> Message(stringResource(R.string.face_uploading), null) {
                    CircularProgressIndicator(color = ThemeManager.button1)
                }
            }
        }
    }
}

@Composable
private fun Message(title: String, detail: String?, actions: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(DiditDimensions.spacingXL),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
    ) {
        Text(title, style = DiditTypography.title, color = ThemeManager.primary, textAlign = TextAlign.Center)
        // A null detail leaves out the second line entirely, so no empty text takes up space.
        if (detail != null) Text(detail, style = DiditTypography.body, color = ThemeManager.secondary, textAlign = TextAlign.Center)
        actions()
    }
}
