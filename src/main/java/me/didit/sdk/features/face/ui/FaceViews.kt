package me.didit.sdk.features.face.ui

import androidx.compose.runtime.Composable
import me.didit.sdk.features.face.FaceCoordinator
import me.didit.sdk.features.face.models.FaceUploadState
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.SessionCurrentStep

@Composable
fun FaceStepView(
    coordinator: FaceCoordinator,
    currentIndex: Int,
    totalSteps: Int,
    onDismiss: (() -> Unit)?,
    isBackendProcessing: Boolean,
) {
    TODO("owned by a later issue")
}

@Composable
fun FaceUploadStatusSheet(
    state: FaceUploadState,
    onRetry: () -> Unit,
    onSuccess: (NextStepResponse) -> Unit,
    onContinue: (SessionCurrentStep) -> Unit,
    onRestartFace: () -> Unit,
) {
    TODO("owned by a later issue")
}
