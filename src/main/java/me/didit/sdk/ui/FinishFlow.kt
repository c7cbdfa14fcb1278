/*
 * Suspending wrapper that ends the flow through the coordinator's completeVerification.
 */
package me.didit.sdk.ui

import me.didit.sdk.ui.flow.VerificationCoordinator

/**
 * Finish verification successfully.
 */
internal suspend fun finishFlow(coordinator: VerificationCoordinator) {
    coordinator.completeVerification()
}
