package me.didit.sdk.features.kyb

import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.models.session.SessionStepData

class KybCoordinator {
    var onComplete: (SessionCurrentStep) -> Unit = {}
    var onResponse: (NextStepResponse) -> Unit = {}
    var onStepChanged: (SessionCurrentStep) -> Unit = {}

    suspend fun start(step: SessionCurrentStep, stepData: SessionStepData?) {
        TODO("owned by a later issue")
    }
}

/** Whether the ISO alpha-2 [code] is the United States. */
fun isUSCountry(code: String): Boolean = code.equals("US", ignoreCase = true)
