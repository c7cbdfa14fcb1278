/*
 * Uploads a captured face and its recorded video segments as one multipart request. Progress is
 * published as a StateFlow that moves from Idle to Uploading, then to Success with the backend's
 * answer or Error with the failure's message. On a failure, StepRecovery is asked for the current
 * step, and a step it finds goes to the constructor's callback. reset puts the state back to Idle
 * for a new attempt.
 */
package me.didit.sdk.features.face

import android.graphics.Bitmap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import me.didit.sdk.core.network.StepRecovery
import me.didit.sdk.core.network.callApi
import me.didit.sdk.core.network.jpegPart
import me.didit.sdk.features.face.models.FaceUploadState
import me.didit.sdk.models.session.SessionCurrentStep
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File

/**
 * Sends the face image and its video segments to the backend; after a failure that StepRecovery
 * recovers from, the current step goes to [onRecovered].
 */
class FaceUploadManager(private val onRecovered: (SessionCurrentStep) -> Unit = {}) {
    private val _state = MutableStateFlow<FaceUploadState>(FaceUploadState.Idle)
    val state: StateFlow<FaceUploadState> = _state

    /** Posts the face as JPEG and each segment as video/mp4 to the face-analyze endpoint. */
    suspend fun upload(bitmap: Bitmap, videoPaths: List<String>, isAuto: Boolean) {
        _state.value = FaceUploadState.Uploading
        val response = try {
            val parts = listOf(
                jpegPart("face_image", "face.jpg", bitmap),
                MultipartBody.Part.createFormData("is_auto", isAuto.toString()),
            ) + videoPaths.mapIndexed { i, path ->
                val file = File(path)
                // Segments are named by position, so three paths give video_0, video_1 and
                // video_2; each file is sent from disk under its own file name.
                MultipartBody.Part.createFormData("video_$i", file.name, file.asRequestBody("video/mp4".toMediaType()))
            }
            callApi { analyzeFace(parts) }
        } catch (e: CancellationException) {
            // Cancellation is rethrown ahead of the general catch, so a cancelled upload ends as
            // cancelled and leaves the state at Uploading instead of Error.
            throw e
        } catch (e: Exception) {
            val recovered = StepRecovery.recoverAfterPostFailure(e, "face_upload")
            // The state is set to Error before a recovered step is handed on, so the error state
            // is already published when onRecovered runs.
            _state.value = FaceUploadState.Error(e.message ?: e.toString())
            recovered?.let(onRecovered)
            return
        }
        _state.value = FaceUploadState.Success(response)
    }

    fun reset() {
        _state.value = FaceUploadState.Idle
    }
}
