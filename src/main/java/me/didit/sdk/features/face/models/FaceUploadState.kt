package me.didit.sdk.features.face.models

import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.SessionCurrentStep

sealed class FaceUploadState {
    object Idle : FaceUploadState()
    data class Success(val nextStepData: NextStepResponse) : FaceUploadState()
    data class Error(val message: String) : FaceUploadState()
}
