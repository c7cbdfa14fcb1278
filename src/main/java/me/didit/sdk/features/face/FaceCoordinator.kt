package me.didit.sdk.features.face

import android.graphics.Bitmap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.network.ApiClient
import me.didit.sdk.core.network.ApiConfig
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.models.session.SessionStepData

/** State of the face step between capture, upload and the next step. */
class FaceCoordinator {
    var onComplete: (SessionCurrentStep) -> Unit = {}
    var onResponse: (NextStepResponse) -> Unit = {}
    var onActiveLivenessReset: () -> Unit = {}

    val uploadManager = FaceUploadManager { handleUploadContinue(it) }

    private val _isActiveLiveness = MutableStateFlow<Boolean?>(null)
    /** Whether the step runs the active liveness page; null until [start]. */
    val isActiveLiveness: StateFlow<Boolean?> = _isActiveLiveness

    private val _attempt = MutableStateFlow(0)
    /** Counts the starts of the capture; each one gets a fresh capture screen. */
    val attempt: StateFlow<Int> = _attempt

    private val _activeLivenessError = MutableStateFlow<String?>(null)
    val activeLivenessError: StateFlow<String?> = _activeLivenessError

    private var capturedFace: Bitmap? = null
    private var videoSegments: List<String> = emptyList()

    /** The active liveness page of this session. */
    val activeLivenessUrl: String
        get() = "${ApiConfig.webUrl}/session/${DiditSdk.getSessionId()}/active-liveness/?session_token=${ApiClient.getSessionToken()}"

    suspend fun start(stepData: SessionStepData?) {
        restart()
        _isActiveLiveness.value = stepData?.faceLivenessMethod == "ACTIVE"
    }

    /** Back from the camera: the capture starts over. */
    fun goBack() = restart()

    fun clearCapturedData() {
        capturedFace = null
        videoSegments = emptyList()
    }

    fun didCaptureFace(bitmap: Bitmap) {
        capturedFace = bitmap
    }

    fun setVideoSegments(paths: List<String>) {
        videoSegments = paths
    }

    fun handleUploadSuccess(nextStepData: NextStepResponse) = onResponse(nextStepData)

    fun handleUploadContinue(stepType: SessionCurrentStep) = onComplete(stepType)

    /** The page recorded its result with the backend, which names the next step. */
    fun handleActiveLivenessComplete() = onResponse(NextStepResponse(null))

    fun handleActiveLivenessError(code: String?, message: String?) {
        _activeLivenessError.value = message ?: code.orEmpty()
    }

    fun resetActiveLiveness() {
        onActiveLivenessReset()
        restart()
    }

    fun cleanup() {
        clearCapturedData()
        uploadManager.reset()
    }

    private fun restart() {
        cleanup()
        _activeLivenessError.value = null
        _attempt.value++
    }
}
