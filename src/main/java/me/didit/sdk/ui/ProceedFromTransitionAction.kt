package me.didit.sdk.ui

import me.didit.sdk.ui.flow.FlowState
import me.didit.sdk.ui.flow.VerificationCoordinator

private class ProceedFromTransitionAction(
    private val coordinator: VerificationCoordinator,
    private val transition: FlowState.Transition,
) : () -> Unit {
    /**
     * Reads the transition's feature each time it runs, not once at construction.
     */
    override fun invoke() = coordinator.activateFeature(transition.feature, transition.instanceNumber)
}
