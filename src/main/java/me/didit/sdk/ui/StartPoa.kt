/*
 * Starts the PoaCoordinator with the step data from DiditSdk.getSessionStepData, then routes its
 * completion and response callbacks to the verification coordinator.
 */
package me.didit.sdk.ui

import me.didit.sdk.DiditSdk
import me.didit.sdk.features.poa.PoaCoordinator
import me.didit.sdk.ui.flow.VerificationCoordinator

/**
 * Initialise the PoaCoordinator and wire its callbacks.
 */
internal suspend fun startPoa(poaCoordinator: PoaCoordinator, coordinator: VerificationCoordinator) {
    val stepData = DiditSdk.getSessionStepData()
    poaCoordinator.start(stepData)

    // These are set only after start has returned, as in the other start functions.
    poaCoordinator.onComplete = PoaCompleteLambda(coordinator)
    poaCoordinator.onResponse = PoaResponseLambda(coordinator)
}
