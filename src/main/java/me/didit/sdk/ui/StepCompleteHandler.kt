/*
 * Forwards each next step it receives to the coordinator's handleStepComplete, so it can serve as
 * a step-completion callback.
 */
package me.didit.sdk.ui

import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.flow.VerificationCoordinator

private class StepCompleteHandler(
    private val coordinator: VerificationCoordinator,
) : (SessionCurrentStep) -> Unit {
    override fun invoke(nextStep: SessionCurrentStep) = coordinator.handleStepComplete(nextStep)
}
