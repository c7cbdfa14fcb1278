package me.didit.sdk.features.questionnaire.ui

import androidx.compose.runtime.Composable

@Composable
fun QuestionnaireStepView(
    sessionId: String,
    totalSteps: Int,
    currentIndex: Int,
    onDismiss: (() -> Unit)?,
    onAnswered: () -> Unit,
    onSkipped: () -> Unit,
    onError: () -> Unit,
) {
    TODO("owned by a later issue")
}
