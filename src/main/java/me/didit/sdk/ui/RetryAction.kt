/*
 * Wraps the coordinator's retryFromError as a no-argument callback; each invocation makes one
 * retry call.
 */
package me.didit.sdk.ui

import me.didit.sdk.ui.flow.VerificationCoordinator

private class RetryAction(
    private val coordinator: VerificationCoordinator,
) : () -> Unit {
    override fun invoke() = coordinator.retryFromError()
}
