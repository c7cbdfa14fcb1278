package me.didit.sdk.ui

import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.flow.VerificationCoordinator

internal class DocumentAiCompleteLambda(
    private val coordinator: VerificationCoordinator
) : (SessionCurrentStep) -> Unit {
    override fun invoke(nextStep: SessionCurrentStep) {
        coordinator.handleStepComplete(nextStep)
    }
}
