/*
 * Relays each step change from the KybCoordinator to the verification coordinator's
 * handleKybStepChanged; startKyb assigns it to onStepChanged.
 */
package me.didit.sdk.ui

import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.flow.VerificationCoordinator

internal class KybStepChangedLambda(
    private val coordinator: VerificationCoordinator
) : (SessionCurrentStep) -> Unit {
    override fun invoke(kybStep: SessionCurrentStep) {
        coordinator.handleKybStepChanged(kybStep)
    }
}
