package me.didit.sdk.features.documentai

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.mutableStateMapOf
import me.didit.sdk.core.network.StepRecovery
import me.didit.sdk.core.network.callApi
import me.didit.sdk.core.network.uriPart
import me.didit.sdk.models.session.DocumentAiDocument
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.components.UploadState
import okhttp3.RequestBody.Companion.toRequestBody

class DocumentAiUploadManager(private val context: Context) {
    var onComplete: (SessionCurrentStep) -> Unit = {}

    /** Each document's upload, by document id. */
    val states = mutableStateMapOf<String?, UploadState>()

    /**
     * Uploads the file at [uri] as [document]; once every one of [documents] is in, the backend's
     * next step goes to [onComplete]. No next step (the session is done) goes as UNKNOWN, what a
     * done session's current step reads as: the coordinator's fetch then finds the session done.
     * After a failure that StepRecovery recovers from, the current step goes to [onComplete].
     */
    suspend fun upload(document: DocumentAiDocument, uri: Uri, documents: List<DocumentAiDocument>) {
        states[document.id] = UploadState.UPLOADING
        val response = try {
            callApi { uploadDocumentAiDocument(document.id.orEmpty().toRequestBody(), uriPart(context, "file", uri)) }
        } catch (e: Exception) {
            val recovered = StepRecovery.recoverAfterPostFailure(e, "document_ai_upload")
            states[document.id] = UploadState.FAILED
            recovered?.let(onComplete)
            return
        }
        states[document.id] = UploadState.DONE
        if (documents.all { states[it.id] == UploadState.DONE }) onComplete(response.nextStepEnum ?: SessionCurrentStep.UNKNOWN)
    }
}
