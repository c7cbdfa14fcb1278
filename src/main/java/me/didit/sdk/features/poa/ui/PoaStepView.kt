package me.didit.sdk.features.poa.ui

import androidx.compose.runtime.Composable
import me.didit.sdk.features.poa.PoaCoordinator

@Composable
fun PoaStepView(coordinator: PoaCoordinator, totalSteps: Int, currentIndex: Int, onDismiss: (() -> Unit)?, onFinished: () -> Unit) {
    TODO("owned by a later issue")
}
