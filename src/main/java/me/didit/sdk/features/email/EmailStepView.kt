package me.didit.sdk.features.email

import androidx.compose.runtime.Composable

@Composable
fun EmailStepView(
    totalSteps: Int,
    currentIndex: Int,
    onDismiss: (() -> Unit)?,
    onCodeSent: () -> Unit,
    onVerified: () -> Unit,
    onError: () -> Unit,
) {
    TODO("owned by a later issue")
}
