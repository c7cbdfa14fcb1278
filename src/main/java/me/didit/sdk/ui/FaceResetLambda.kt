/*
 * No-argument callback that calls resetBackendProcessing on the coordinator; startFace assigns it
 * to onActiveLivenessReset.
 */
package me.didit.sdk.ui

import me.didit.sdk.ui.flow.VerificationCoordinator

internal class FaceResetLambda(
    private val coordinator: VerificationCoordinator
) : () -> Unit {
    override fun invoke() {
        coordinator.resetBackendProcessing()
    }
}
