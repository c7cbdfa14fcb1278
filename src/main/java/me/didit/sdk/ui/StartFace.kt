/*
 * Starts the face coordinator with the step data from DiditSdk.getSessionStepData, then routes its
 * completion, response and liveness-reset callbacks to the verification coordinator.
 */
package me.didit.sdk.ui

import me.didit.sdk.DiditSdk
import me.didit.sdk.features.face.FaceCoordinator
import me.didit.sdk.ui.flow.VerificationCoordinator

/**
 * Initialise the FaceCoordinator and wire its callbacks.
 */
internal suspend fun startFace(faceCoordinator: FaceCoordinator, coordinator: VerificationCoordinator) {
    val stepData = DiditSdk.getSessionStepData()
    faceCoordinator.start(stepData)

    // These are assigned after start returns, so only callbacks fired afterwards reach the
    // coordinator.
    faceCoordinator.onComplete = FaceCompleteLambda(coordinator)
    faceCoordinator.onResponse = FaceResponseLambda(coordinator)
    faceCoordinator.onActiveLivenessReset = FaceResetLambda(coordinator)
}
