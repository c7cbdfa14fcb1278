package me.didit.sdk.ui

import me.didit.sdk.ui.flow.VerificationCoordinator

/**
 * The callback form of completeVerification, for UI slots that expect () -> Unit.
 */
internal class FinishSuccessAction(
    private val coordinator: VerificationCoordinator
) : () -> Unit {
    override fun invoke() {
        coordinator.completeVerification()
    }
}
