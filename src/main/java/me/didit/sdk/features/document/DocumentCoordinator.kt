package me.didit.sdk.features.document

import android.graphics.Bitmap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.ImageCaptureMethod
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.models.session.SessionStepData

enum class DocumentScreen { SELECT, FRONT_SCAN, BACK_SCAN, FRONT_QUALITY_CHECK, BACK_QUALITY_CHECK, UPLOAD_FRONT, UPLOAD_BACK }

/** Navigation and selection state of the document step. */
class DocumentCoordinator {
    private val screen = MutableStateFlow(DocumentScreen.SELECT)
    val currentScreen: StateFlow<DocumentScreen> = screen
    private val countryCode = MutableStateFlow<String?>(null)
    val selectedCountryCode: StateFlow<String?> = countryCode
    private val documentType = MutableStateFlow<DocumentType?>(null)
    val selectedDocumentType: StateFlow<DocumentType?> = documentType
    private val captured = MutableStateFlow<Bitmap?>(null)
    val capturedDocument: StateFlow<Bitmap?> = captured
    val uploadManager = DocumentUploadManager()

    /** The screens [goBack] returns to, the latest last. */
    private val backStack = ArrayDeque<DocumentScreen>()
    val canGoBack: Boolean get() = backStack.isNotEmpty()

    private var allowsCameraScan = true
    /** Whether the front side was last being uploaded rather than scanned. */
    private var frontUploaded = false
    private var onComplete: (SessionCurrentStep) -> Unit = {}
    private var onResponse: (NextStepResponse) -> Unit = {}

    /** OCR starts at the selection; OCR_BACK at the back side, uploaded when the front was or scanning is off. */
    suspend fun start(step: SessionCurrentStep, stepData: SessionStepData?) {
        allowsCameraScan = stepData?.imageCaptureMethodsAllowed?.contains(ImageCaptureMethod.CAMERA_SCAN) ?: true
        backStack.clear()
        captured.value = null
        uploadManager.reset()
        show(
            when {
                step != SessionCurrentStep.OCR_BACK -> DocumentScreen.SELECT
                allowsCameraScan && !frontUploaded -> DocumentScreen.BACK_SCAN
                else -> DocumentScreen.UPLOAD_BACK
            },
        )
    }

    fun setOnComplete(callback: (SessionCurrentStep) -> Unit) {
        onComplete = callback
    }

    fun setOnResponse(callback: (NextStepResponse) -> Unit) {
        onResponse = callback
    }

    fun didSelectDocument(document: DocumentType, countryCode: String?) {
        updateSelection(document, countryCode)
        navigate(if (allowsCameraScan) DocumentScreen.FRONT_SCAN else DocumentScreen.UPLOAD_FRONT)
    }

    fun updateSelection(documentType: DocumentType?, countryCode: String?) {
        this.documentType.value = documentType
        this.countryCode.value = countryCode
    }

    fun navigate(screen: DocumentScreen) {
        backStack.addLast(this.screen.value)
        show(screen)
    }

    fun goBack() {
        backStack.removeLastOrNull()?.let { show(it) }
    }

    fun uploadInstead() = show(if (isFront()) DocumentScreen.UPLOAD_FRONT else DocumentScreen.UPLOAD_BACK)

    fun scanInstead() = show(if (isFront()) DocumentScreen.FRONT_SCAN else DocumentScreen.BACK_SCAN)

    fun didCaptureForReview(image: Bitmap) {
        captured.value = image
        show(if (isFront()) DocumentScreen.FRONT_QUALITY_CHECK else DocumentScreen.BACK_QUALITY_CHECK)
    }

    fun didCaptureFront() {
        captured.value = null
        uploadManager.reset()
        show(DocumentScreen.BACK_SCAN)
    }

    fun retryCapture() {
        captured.value = null
        uploadManager.reset()
        show(if (isFront()) DocumentScreen.FRONT_SCAN else DocumentScreen.BACK_SCAN)
    }

    fun complete(response: NextStepResponse) = onResponse(response)

    fun complete(nextStep: SessionCurrentStep) = onComplete(nextStep)

    private fun isFront() = screen.value in setOf(DocumentScreen.FRONT_SCAN, DocumentScreen.FRONT_QUALITY_CHECK, DocumentScreen.UPLOAD_FRONT)

    private fun show(next: DocumentScreen) {
        if (next == DocumentScreen.FRONT_SCAN || next == DocumentScreen.UPLOAD_FRONT) frontUploaded = next == DocumentScreen.UPLOAD_FRONT
        screen.value = next
    }
}
