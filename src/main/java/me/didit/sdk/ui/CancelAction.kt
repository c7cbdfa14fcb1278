package me.didit.sdk.ui

import me.didit.sdk.ui.flow.VerificationCoordinator

/**
 * Exposes the coordinator's exit request wherever a no-argument callback is expected.
 */
private class CancelAction(
    private val coordinator: VerificationCoordinator,
) : () -> Unit {
    override fun invoke() = coordinator.requestExit()
}
