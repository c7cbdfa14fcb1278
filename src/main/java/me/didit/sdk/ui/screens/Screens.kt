package me.didit.sdk.ui.screens

import androidx.compose.runtime.Composable
import me.didit.sdk.models.SessionStatus
import me.didit.sdk.models.session.CompletionDisplayMode
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.flow.ErrorConfig
import me.didit.sdk.ui.flow.FeatureType

@Composable
fun StartKYCScreen(features: List<FeatureType>, currentFeatureIndex: Int, onStart: () -> Unit, onDismiss: (() -> Unit)?) {
    TODO("owned by a later issue")
}

@Composable
fun FeatureTransitionScreen(
    step: SessionCurrentStep,
    instanceNumber: Int,
    currentIndex: Int,
    totalSteps: Int,
    onDismiss: (() -> Unit)?,
    onContinue: () -> Unit,
) {
    TODO("owned by a later issue")
}

@Composable
fun ResubmitInfoScreen(onContinue: () -> Unit) {
    TODO("owned by a later issue")
}

@Composable
fun VerificationDoneScreen(status: SessionStatus, onDismiss: () -> Unit, completionDisplayMode: CompletionDisplayMode) {
    TODO("owned by a later issue")
}

@Composable
fun VerificationErrorScreen(errorConfig: ErrorConfig, onRetry: () -> Unit, onDismiss: () -> Unit) {
    TODO("owned by a later issue")
}
