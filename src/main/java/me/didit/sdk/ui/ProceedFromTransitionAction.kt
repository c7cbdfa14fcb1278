package me.didit.sdk.ui

import me.didit.sdk.ui.flow.FlowState
import me.didit.sdk.ui.flow.VerificationCoordinator

private class ProceedFromTransitionAction(
    private val coordinator: VerificationCoordinator,
    private val transition: FlowState.Transition,
) : () -> Unit {
    /**
     * Activates the transition's feature, as its Continue button does.
     */
    override fun invoke() = coordinator.activateFeature(transition.feature, transition.instanceNumber)
}
