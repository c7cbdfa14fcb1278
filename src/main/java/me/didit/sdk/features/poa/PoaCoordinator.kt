package me.didit.sdk.features.poa

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import me.didit.sdk.core.network.StepRecovery
import me.didit.sdk.core.network.callApi
import me.didit.sdk.core.network.uriPart
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.models.session.SessionStepData
import me.didit.sdk.ui.components.UploadState

/**
 * Uploads the proof-of-address document; the backend's answer goes to [onResponse], and after a
 * failure that StepRecovery recovers from, the current step goes to [onComplete].
 */
class PoaCoordinator {
    var onComplete: (SessionCurrentStep) -> Unit = {}
    var onResponse: (NextStepResponse) -> Unit = {}

    /** What the upload is doing, shown by PoaStepView. */
    var state by mutableStateOf(UploadState.IDLE)
        private set

    /** A new proof-of-address step: nothing uploaded yet. */
    suspend fun start(stepData: SessionStepData?) {
        state = UploadState.IDLE
    }

    suspend fun upload(context: Context, uri: Uri) {
        state = UploadState.UPLOADING
        val response = try {
            callApi { uploadProofOfAddress(uriPart(context, "document", uri)) }
        } catch (e: Exception) {
            val recovered = StepRecovery.recoverAfterPostFailure(e, "poa_upload")
            state = UploadState.FAILED
            recovered?.let(onComplete)
            return
        }
        state = UploadState.DONE
        onResponse(response)
    }
}
