package me.didit.sdk.ui.flow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import me.didit.sdk.DiditSdk
import me.didit.sdk.VerificationResult
import me.didit.sdk.core.network.StepRecovery
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.SessionStatus
import me.didit.sdk.models.session.CompletionDisplayMode
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.models.session.SessionStepData

/** Walks the session's steps and holds the states that VerificationFlowContent renders. */
class VerificationCoordinator(
    private val scope: CoroutineScope,
    private val onFinish: (VerificationResult) -> Unit,
) {
    private val _flowState = MutableStateFlow<FlowState>(FlowState.Start)
    val flowState: StateFlow<FlowState> = _flowState
    private val _features = MutableStateFlow<List<FeatureType>>(emptyList())
    val features: StateFlow<List<FeatureType>> = _features
    private val _currentFeatureIndex = MutableStateFlow(0)
    val currentFeatureIndex: StateFlow<Int> = _currentFeatureIndex
    private val _isBackendProcessing = MutableStateFlow(false)
    val isBackendProcessing: StateFlow<Boolean> = _isBackendProcessing
    private val _sessionStatus = MutableStateFlow(SessionStatus.IN_PROGRESS)
    val sessionStatus: StateFlow<SessionStatus> = _sessionStatus
    private val _completionDisplayMode = MutableStateFlow(CompletionDisplayMode.STATUS)
    val completionDisplayMode: StateFlow<CompletionDisplayMode> = _completionDisplayMode
    /** Where in the session's steps the step on screen stands; a step that comes twice is found from here. */
    private var shownPosition = 0
    /** No failure here needs wording of its own, so the error screen shows ErrorConfig.DEFAULT. */
    val errorConfig: StateFlow<ErrorConfig?> = MutableStateFlow(null)

    init {
        // The start screen lists the session's features before the user starts.
        scope.launch { StepRecovery.fetchCurrentStep("open")?.let { _features.value = featuresOf(it.steps) } }
    }

    /** Loads the current step and shows the Transition of its feature. */
    fun start() = load("start")

    fun activateFeature(feature: FeatureType, instanceNumber: Int) {
        val transition = _flowState.value as? FlowState.Transition ?: return
        if (transition.feature == feature && transition.instanceNumber == instanceNumber) {
            _flowState.value = FlowState.Step(transition.step)
        }
    }

    fun handleStepComplete(nextStep: SessionCurrentStep) = load("step_complete", nextStep)

    fun handleStepResponse(response: NextStepResponse) {
        if (response.resubmissionRequested == true) {
            _flowState.value = FlowState.ResubmitInfo
        } else {
            load("step_response", response.nextStepEnum)
        }
    }

    /** Another step of the KYB feature, shown without a Transition. */
    fun handleKybStepChanged(kybStep: SessionCurrentStep) {
        _flowState.value = FlowState.Step(kybStep)
    }

    fun resetBackendProcessing() {
        _isBackendProcessing.value = false
    }

    /** A view finished with no next step: the backend says what comes next. */
    fun completeCurrentFeature() = load("feature_complete")

    /** Moves past a step that can't be done here, to the next step of the session. */
    fun skipUnsupportedStep() {
        val current = (_flowState.value as? FlowState.Step)?.step ?: return
        val steps = DiditSdk.getSessionStepData()?.steps.orEmpty()
        val next = steps.getOrNull(positionOf(current, steps) + 1)
        if (next == null) finishSession(_sessionStatus.value) else show(next, steps)
    }

    /** A phone or email code was sent: its verification step comes next. */
    fun onCodeSent() {
        val next = when ((_flowState.value as? FlowState.Step)?.step) {
            SessionCurrentStep.PHONE -> SessionCurrentStep.PHONE_VERIFICATION
            SessionCurrentStep.EMAIL -> SessionCurrentStep.EMAIL_VERIFICATION
            else -> return
        }
        _flowState.value = FlowState.Step(next)
    }

    fun completeVerification() = onFinish(VerificationResult.Completed(_sessionStatus.value))

    fun continueFromResubmitInfo() = load("resubmit")

    fun retryFromError() = load("retry")

    fun requestExit() = onFinish(VerificationResult.Cancelled)

    /**
     * Fetches the current step and its settings, then shows [expected] (the step a submission
     * named) or else the backend's current step; a failed fetch shows Error.
     */
    private fun load(reason: String, expected: SessionCurrentStep? = null) {
        _isBackendProcessing.value = true
        scope.launch {
            val data = StepRecovery.fetchCurrentStep(reason)
            _isBackendProcessing.value = false
            data?.let {
                _sessionStatus.value = it.status
                _completionDisplayMode.value = it.completionDisplayMode
            }
            when {
                data == null -> _flowState.value = FlowState.Error
                data.isFinished() -> finishSession(data.status)
                else -> show(expected ?: data.currentStep, data.steps)
            }
        }
    }

    private fun SessionStepData.isFinished() =
        currentStep == SessionCurrentStep.UNKNOWN && status != SessionStatus.IN_PROGRESS

    private fun finishSession(status: SessionStatus) {
        _sessionStatus.value = status
        _flowState.value = FlowState.Done
    }

    /** The features of [steps] in order; consecutive steps of one feature are one feature. */
    private fun featuresOf(steps: List<SessionCurrentStep>) =
        steps.mapNotNull { FeatureType.of(it) }.fold(emptyList<FeatureType>()) { acc, f -> if (acc.lastOrNull() == f) acc else acc + f }

    /** A step of the feature on screen shows at once; another feature's step gets its Transition. */
    private fun show(step: SessionCurrentStep, steps: List<SessionCurrentStep>) {
        val feature = FeatureType.of(step)
        val features = featuresOf(steps)
        _features.value = features
        val position = positionOf(step, steps).takeIf { it >= 0 } ?: steps.indexOfFirst { FeatureType.of(it) == feature }
        if (position >= 0) shownPosition = position
        val index = steps.take(position + 1).mapNotNull { FeatureType.of(it) }
            .zipWithNext().count { (a, b) -> a != b }
        _currentFeatureIndex.value = index
        val current = when (val state = _flowState.value) {
            is FlowState.Step -> FeatureType.of(state.step)
            else -> null
        }
        _flowState.value = if (feature == null || feature == current) {
            FlowState.Step(step)
        } else {
            FlowState.Transition(step, features.take(index + 1).count { it == feature }, feature)
        }
    }

    /** [step]'s place in [steps], searched from the step last shown on, else from the start; -1 when absent. */
    private fun positionOf(step: SessionCurrentStep, steps: List<SessionCurrentStep>) =
        (shownPosition until steps.size).firstOrNull { steps[it] == step } ?: steps.indexOf(step)
}
