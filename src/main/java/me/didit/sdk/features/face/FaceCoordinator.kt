package me.didit.sdk.features.face

import android.graphics.Bitmap
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.models.session.SessionStepData

/** State of the face step between capture, upload and the next step. */
class FaceCoordinator {
    var onComplete: (SessionCurrentStep) -> Unit = {}
    var onResponse: (NextStepResponse) -> Unit = {}
    var onActiveLivenessReset: () -> Unit = {}

    val uploadManager: FaceUploadManager get() = TODO("owned by a later issue")

    suspend fun start(stepData: SessionStepData?) {
        TODO("owned by a later issue")
    }

    fun goBack() {
        TODO("owned by a later issue")
    }

    fun clearCapturedData() {
        TODO("owned by a later issue")
    }

    fun didCaptureFace(bitmap: Bitmap) {
        TODO("owned by a later issue")
    }

    fun setVideoSegments(paths: List<String>) {
        TODO("owned by a later issue")
    }

    fun handleUploadSuccess(nextStepData: NextStepResponse) {
        TODO("owned by a later issue")
    }

    fun handleUploadContinue(stepType: SessionCurrentStep) {
        TODO("owned by a later issue")
    }

    fun cleanup() {
        TODO("owned by a later issue")
    }
}
