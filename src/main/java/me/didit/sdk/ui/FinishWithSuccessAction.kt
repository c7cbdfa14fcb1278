/*
 * Wraps the coordinator's completeVerification as a no-argument callback; each invocation forwards
 * one call.
 */
package me.didit.sdk.ui

import me.didit.sdk.ui.flow.VerificationCoordinator

private class FinishWithSuccessAction(
    private val coordinator: VerificationCoordinator,
) : () -> Unit {
    override fun invoke() = coordinator.completeVerification()
}
