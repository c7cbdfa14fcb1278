package me.didit.sdk.ui.flow

import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.SessionCurrentStep

/** Walks the session's steps and holds the states that VerificationFlowContent renders. */
class VerificationCoordinator {
    fun start() {
        TODO("owned by a later issue")
    }

    fun activateFeature(feature: FeatureType, instanceNumber: Int) {
        TODO("owned by a later issue")
    }

    fun handleStepComplete(nextStep: SessionCurrentStep) {
        TODO("owned by a later issue")
    }

    fun handleStepResponse(response: NextStepResponse) {
        TODO("owned by a later issue")
    }

    fun handleKybStepChanged(kybStep: SessionCurrentStep) {
        TODO("owned by a later issue")
    }

    fun resetBackendProcessing() {
        TODO("owned by a later issue")
    }

    fun completeCurrentFeature() {
        TODO("owned by a later issue")
    }

    fun skipUnsupportedStep() {
        TODO("owned by a later issue")
    }

    fun onCodeSent() {
        TODO("owned by a later issue")
    }

    fun completeVerification() {
        TODO("owned by a later issue")
    }

    fun continueFromResubmitInfo() {
        TODO("owned by a later issue")
    }

    fun retryFromError() {
        TODO("owned by a later issue")
    }

    fun requestExit() {
        TODO("owned by a later issue")
    }
}
