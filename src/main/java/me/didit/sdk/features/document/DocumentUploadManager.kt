package me.didit.sdk.features.document

import android.graphics.Bitmap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import me.didit.sdk.core.network.StepRecovery
import me.didit.sdk.core.network.callApi
import me.didit.sdk.core.network.jpegPart
import me.didit.sdk.models.Country
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.SessionCurrentStep
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File

/** Progress of an upload; [Error] holds the backend's error code or the failure's message. */
sealed interface DocumentUploadState {
    data object Idle : DocumentUploadState
    data object Uploading : DocumentUploadState
    data class Error(val message: String) : DocumentUploadState
}

/** Sends the images of a document's sides to the backend. */
class DocumentUploadManager {
    private val _state = MutableStateFlow<DocumentUploadState>(DocumentUploadState.Idle)
    val state: StateFlow<DocumentUploadState> = _state
    /** The video of the side's capture, sent with its upload; none for a picked file. */
    private var videoSegments: List<ByteArray> = emptyList()

    /** Keeps the capture's segments, read now: the capture screen's recorder deletes its files when it closes. */
    fun setVideoSegments(files: List<File>) {
        videoSegments = files.map { it.readBytes() }
    }

    /**
     * Sends one side as JPEG with its document type and country, and the capture's video segments as
     * `video_*` parts; the backend's answer, or null on failure. A null [image] (a picked file that is
     * no image) fails at once. After a failure that StepRecovery recovers from, the current step goes
     * to [onRecovered].
     */
    suspend fun upload(
        image: Bitmap?,
        isFront: Boolean,
        documentType: DocumentType?,
        country: Country?,
        onRecovered: (SessionCurrentStep) -> Unit = {},
    ): NextStepResponse? {
        _state.value = DocumentUploadState.Uploading
        return try {
            val side = if (isFront) "front" else "back"
            val part = jpegPart("image", "$side.jpg", checkNotNull(image) { "not_an_image" })
            val videos = videoSegments.mapIndexed { i, bytes ->
                MultipartBody.Part.createFormData("video_$i", "video_$i.mp4", bytes.toRequestBody("video/mp4".toMediaType()))
            }
            val response = callApi {
                uploadDocument(part, side.toRequestBody(), documentType?.apiString?.toRequestBody(), country?.code?.toRequestBody(), videos)
            }
            _state.value = DocumentUploadState.Idle
            response
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val recovered = StepRecovery.recoverAfterPostFailure(e, "document_upload")
            _state.value = DocumentUploadState.Error(e.message ?: e.toString())
            recovered?.let(onRecovered)
            null
        }
    }

    fun reset() {
        _state.value = DocumentUploadState.Idle
        videoSegments = emptyList()
    }
}
