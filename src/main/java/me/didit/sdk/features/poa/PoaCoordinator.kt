package me.didit.sdk.features.poa

import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.models.session.SessionStepData

class PoaCoordinator {
    var onComplete: (SessionCurrentStep) -> Unit = {}
    var onResponse: (NextStepResponse) -> Unit = {}

    suspend fun start(stepData: SessionStepData?) {
        TODO("owned by a later issue")
    }
}
