package me.didit.sdk.features.phone

import androidx.compose.runtime.Composable

@Composable
fun PhoneStepView(
    totalSteps: Int,
    currentIndex: Int,
    onDismiss: (() -> Unit)?,
    onCodeSent: () -> Unit,
    onVerified: () -> Unit,
    onError: () -> Unit,
) {
    TODO("owned by a later issue")
}
