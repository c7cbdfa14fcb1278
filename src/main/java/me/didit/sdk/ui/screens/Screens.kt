/*
 * Full pages for the flow states that are not steps: start, feature transition, resubmission
 * notice, done and error. Each one builds a FlowScreen from a title, body lines and
 * PrimaryButtons. The pages hold no state and act only through the callbacks they are given.
 */
package me.didit.sdk.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import me.didit.sdk.R
import me.didit.sdk.models.SessionStatus
import me.didit.sdk.models.session.CompletionDisplayMode
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.FlowScreen
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.flow.ErrorConfig
import me.didit.sdk.ui.flow.FeatureType

@Composable
fun StartKYCScreen(features: List<FeatureType>, currentFeatureIndex: Int, onStart: () -> Unit, onDismiss: (() -> Unit)?) {
    // Features are numbered from 1; for example, the first entry reads "1. " followed by the
    // feature's title. The header shows currentFeatureIndex + 1 of features.size.
    FlowScreen(
        title = stringResource(R.string.start_title),
        lines = features.mapIndexed { i, f -> "${i + 1}. ${stringResource(f.title)}" },
        header = { FeatureStepsHeader(currentStep = currentFeatureIndex + 1, totalSteps = features.size, onClose = onDismiss) },
    ) {
        PrimaryButton(stringResource(R.string.start_button), onStart, Modifier.fillMaxWidth())
    }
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
    // A step that belongs to no feature shows its raw step value instead of a title.
    val name = FeatureType.of(step)?.let { stringResource(it.title) } ?: step.value
    // instanceNumber 2 gives "Name (2)"; the first appearance shows the plain name.
    FlowScreen(
        title = if (instanceNumber > 1) "$name ($instanceNumber)" else name,
        lines = listOf(stringResource(R.string.transition_message)),
        header = { FeatureStepsHeader(currentStep = currentIndex + 1, totalSteps = totalSteps, onClose = onDismiss) },
    ) {
        PrimaryButton(stringResource(R.string.common_continue), onContinue, Modifier.fillMaxWidth())
    }
}

@Composable
fun ResubmitInfoScreen(onContinue: () -> Unit) {
    FlowScreen(stringResource(R.string.resubmit_title), listOf(stringResource(R.string.resubmit_message))) {
        PrimaryButton(stringResource(R.string.common_continue), onContinue, Modifier.fillMaxWidth())
    }
}

@Composable
fun VerificationDoneScreen(status: SessionStatus, onDismiss: () -> Unit, completionDisplayMode: CompletionDisplayMode) {
    // Only the STATUS mode puts the status value into the text. Every other mode shows the general
    // done message.
    val lines = if (completionDisplayMode == CompletionDisplayMode.STATUS) {
        listOf(stringResource(R.string.done_status, status.value))
    } else {
        listOf(stringResource(R.string.done_message))
    }
    FlowScreen(stringResource(R.string.done_title), lines) {
        PrimaryButton(stringResource(R.string.done_button), onDismiss, Modifier.fillMaxWidth())
    }
}

@Composable
fun VerificationErrorScreen(errorConfig: ErrorConfig, onRetry: () -> Unit, onDismiss: () -> Unit) {
    FlowScreen(stringResource(errorConfig.title), listOf(stringResource(errorConfig.message))) {
        // Retry comes first, above Close.
        PrimaryButton(stringResource(R.string.error_retry), onRetry, Modifier.fillMaxWidth())
        PrimaryButton(stringResource(R.string.error_close), onDismiss, Modifier.fillMaxWidth())
    }
}
