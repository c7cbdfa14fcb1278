/*
 * The face upload's states: idle, in progress, done with the backend's next step, or failed with a
 * message.
 */
package me.didit.sdk.features.face.models

import me.didit.sdk.models.NextStepResponse

sealed class FaceUploadState {
    object Idle : FaceUploadState()
    object Uploading : FaceUploadState()
    data class Success(val nextStepData: NextStepResponse) : FaceUploadState()
    data class Error(val message: String) : FaceUploadState()
}
