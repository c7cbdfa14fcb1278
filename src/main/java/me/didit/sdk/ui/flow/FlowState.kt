package me.didit.sdk.ui.flow

import me.didit.sdk.models.session.SessionCurrentStep

sealed class FlowState {
    object Start : FlowState()
    data class Transition(val step: SessionCurrentStep, val instanceNumber: Int, val feature: FeatureType) : FlowState()
    data class Step(val step: SessionCurrentStep) : FlowState()
    object ResubmitInfo : FlowState()
    object Done : FlowState()
    object Error : FlowState()
}

enum class FeatureType

class ErrorConfig {
    companion object {
        val DEFAULT: ErrorConfig get() = TODO("owned by a later issue")
    }
}
