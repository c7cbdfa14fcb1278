package me.didit.sdk.features.document

import android.graphics.Bitmap
import kotlinx.coroutines.flow.StateFlow
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.models.session.SessionStepData

enum class DocumentScreen { SELECT, FRONT_SCAN, BACK_SCAN, FRONT_QUALITY_CHECK, BACK_QUALITY_CHECK, UPLOAD_FRONT, UPLOAD_BACK }

/** Navigation and selection state of the document step. */
class DocumentCoordinator {
    val currentScreen: StateFlow<DocumentScreen> get() = TODO("owned by a later issue")
    val selectedCountryCode: StateFlow<String?> get() = TODO("owned by a later issue")
    val selectedDocumentType: StateFlow<DocumentType?> get() = TODO("owned by a later issue")
    val capturedDocument: StateFlow<Bitmap?> get() = TODO("owned by a later issue")
    val uploadManager: DocumentUploadManager get() = TODO("owned by a later issue")
    val canGoBack: Boolean get() = TODO("owned by a later issue")

    suspend fun start(step: SessionCurrentStep, stepData: SessionStepData?) {
        TODO("owned by a later issue")
    }

    fun setOnComplete(callback: (SessionCurrentStep) -> Unit) {
        TODO("owned by a later issue")
    }

    fun setOnResponse(callback: (NextStepResponse) -> Unit) {
        TODO("owned by a later issue")
    }

    fun didSelectDocument(document: DocumentType, countryCode: String?) {
        TODO("owned by a later issue")
    }

    fun updateSelection(documentType: DocumentType?, countryCode: String?) {
        TODO("owned by a later issue")
    }

    fun navigate(screen: DocumentScreen) {
        TODO("owned by a later issue")
    }

    fun goBack() {
        TODO("owned by a later issue")
    }

    fun uploadInstead() {
        TODO("owned by a later issue")
    }

    fun scanInstead() {
        TODO("owned by a later issue")
    }

    fun didCaptureForReview(image: Bitmap) {
        TODO("owned by a later issue")
    }

    fun didCaptureFront() {
        TODO("owned by a later issue")
    }

    fun retryCapture() {
        TODO("owned by a later issue")
    }

    fun complete(response: NextStepResponse) {
        TODO("owned by a later issue")
    }

    fun complete(nextStep: SessionCurrentStep) {
        TODO("owned by a later issue")
    }
}
