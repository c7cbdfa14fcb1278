package me.didit.sdk.core.nfc

import androidx.compose.runtime.Composable

object NfcStepRegistry {
    @Composable
    fun Render(currentIndex: Int, totalSteps: Int, onDismiss: (() -> Unit)?, onFinished: () -> Unit) {
        TODO("owned by a later issue")
    }
}
