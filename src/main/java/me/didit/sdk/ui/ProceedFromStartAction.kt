package me.didit.sdk.ui

import me.didit.sdk.ui.flow.VerificationCoordinator

/**
 * The callback form of start, for UI slots that expect () -> Unit.
 */
internal class ProceedFromStartAction(
    private val coordinator: VerificationCoordinator
) : () -> Unit {
    override fun invoke() {
        coordinator.start()
    }
}
