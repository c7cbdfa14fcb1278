package me.didit.sdk.features.face

import android.graphics.Bitmap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.network.ApiClient
import me.didit.sdk.features.face.models.FaceUploadState
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.ByteArrayOutputStream
import java.io.File

/** Sends the face image and its video segments to the backend. */
class FaceUploadManager {
    private val _state = MutableStateFlow<FaceUploadState>(FaceUploadState.Idle)
    val state: StateFlow<FaceUploadState> = _state

    /** Posts the face as JPEG and each segment as video/mp4 to the face-analyze endpoint. */
    suspend fun upload(bitmap: Bitmap, videoPaths: List<String>, isAuto: Boolean) {
        _state.value = FaceUploadState.Uploading
        _state.value = try {
            val jpeg = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
            val parts = listOf(
                MultipartBody.Part.createFormData("face_image", "face.jpg", jpeg.toRequestBody("image/jpeg".toMediaType())),
                MultipartBody.Part.createFormData("is_auto", isAuto.toString()),
            ) + videoPaths.mapIndexed { i, path ->
                val file = File(path)
                MultipartBody.Part.createFormData("video_$i", file.name, file.asRequestBody("video/mp4".toMediaType()))
            }
            val api = DiditSdk.getApiService() ?: throw IllegalStateException("The SDK holds no session")
            FaceUploadState.Success(ApiClient.bodyOrThrow(api.analyzeFace(parts)))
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
