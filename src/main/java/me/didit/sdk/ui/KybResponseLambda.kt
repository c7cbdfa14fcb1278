package me.didit.sdk.ui

import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.ui.flow.VerificationCoordinator

internal class KybResponseLambda(
    private val coordinator: VerificationCoordinator
) : (NextStepResponse) -> Unit {
    override fun invoke(response: NextStepResponse) {
        coordinator.handleStepResponse(response)
    }
}
