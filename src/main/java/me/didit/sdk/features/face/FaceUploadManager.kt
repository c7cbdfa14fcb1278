package me.didit.sdk.features.face

import android.graphics.Bitmap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import me.didit.sdk.core.network.callApi
import me.didit.sdk.core.network.jpegPart
import me.didit.sdk.features.face.models.FaceUploadState
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File

/** Sends the face image and its video segments to the backend. */
class FaceUploadManager {
    private val _state = MutableStateFlow<FaceUploadState>(FaceUploadState.Idle)
    val state: StateFlow<FaceUploadState> = _state

    /** Posts the face as JPEG and each segment as video/mp4 to the face-analyze endpoint. */
    suspend fun upload(bitmap: Bitmap, videoPaths: List<String>, isAuto: Boolean) {
        _state.value = FaceUploadState.Uploading
        _state.value = try {
            val parts = listOf(
                jpegPart("face_image", "face.jpg", bitmap),
                MultipartBody.Part.createFormData("is_auto", isAuto.toString()),
            ) + videoPaths.mapIndexed { i, path ->
                val file = File(path)
                MultipartBody.Part.createFormData("video_$i", file.name, file.asRequestBody("video/mp4".toMediaType()))
            }
            FaceUploadState.Success(callApi { analyzeFace(parts) })
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FaceUploadState.Error(e.message ?: e.toString())
        }
    }

    fun reset() {
        _state.value = FaceUploadState.Idle
    }
}
