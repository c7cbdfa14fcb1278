/*
 * Forwards each NextStepResponse to the coordinator's handleStepResponse, for use wherever a
 * response callback is expected.
 */
package me.didit.sdk.ui

import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.ui.flow.VerificationCoordinator

private class StepResponseHandler(
    private val coordinator: VerificationCoordinator,
) : (NextStepResponse) -> Unit {
    override fun invoke(response: NextStepResponse) = coordinator.handleStepResponse(response)
}
