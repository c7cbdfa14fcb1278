/*
 * Starts the KybCoordinator with the given step plus the step data from
 * DiditSdk.getSessionStepData, then routes its completion, response and step-change callbacks to
 * the verification coordinator.
 */
package me.didit.sdk.ui

import me.didit.sdk.DiditSdk
import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.flow.VerificationCoordinator

/**
 * Initialise the KybCoordinator and wire its callbacks.
 */
internal suspend fun startKyb(
    kybCoordinator: KybCoordinator,
    step: SessionCurrentStep,
    coordinator: VerificationCoordinator
) {
    val stepData = DiditSdk.getSessionStepData()
    kybCoordinator.start(step, stepData)

    // As in startFace, callbacks are set only after start returns, so earlier events do not reach
    // the coordinator.
    kybCoordinator.onComplete = KybCompleteLambda(coordinator)
    kybCoordinator.onResponse = KybResponseLambda(coordinator)
    kybCoordinator.onStepChanged = KybStepChangedLambda(coordinator)
}
