/*
 * Starts the document feature for the given step with the SDK's shared session step data, then
 * routes its completion and response events to the verification coordinator.
 */
package me.didit.sdk.ui

import me.didit.sdk.DiditSdk
import me.didit.sdk.features.document.DocumentCoordinator
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.flow.VerificationCoordinator

internal suspend fun startDocumentFlow(
    documentCoordinator: DocumentCoordinator,
    step: SessionCurrentStep,
    coordinator: VerificationCoordinator,
) {
    // Because start suspends, both callbacks below are registered only after it returns.
    documentCoordinator.start(step, DiditSdk.sessionStepData)
    documentCoordinator.setOnComplete {
        coordinator.handleStepComplete(it)
    }
    documentCoordinator.setOnResponse {
        coordinator.handleStepResponse(it)
    }
}
