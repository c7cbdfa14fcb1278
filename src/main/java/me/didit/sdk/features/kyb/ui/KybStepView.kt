package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.Composable
import me.didit.sdk.features.kyb.KybCoordinator

@Composable
fun KybStepView(coordinator: KybCoordinator, totalSteps: Int, currentIndex: Int, onDismiss: (() -> Unit)?) {
    TODO("owned by a later issue")
}
