/*
 * Forwards each NextStepResponse to the coordinator's handleStepResponse; startFace installs it as
 * the face coordinator's onResponse.
 */
package me.didit.sdk.ui

import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.ui.flow.VerificationCoordinator

internal class FaceResponseLambda(
    private val coordinator: VerificationCoordinator
) : (NextStepResponse) -> Unit {
    override fun invoke(response: NextStepResponse) {
        coordinator.handleStepResponse(response)
    }
}
