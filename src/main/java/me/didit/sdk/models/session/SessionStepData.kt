package me.didit.sdk.models.session

import me.didit.sdk.models.DocumentType

/** The raw current-step answer, as the backend sends it. */
class SessionStepResponse

/** The current step of the session and its settings. */
class SessionStepData(
    val currentStep: SessionCurrentStep,
    val imageCaptureMethodsAllowed: List<ImageCaptureMethod>?,
    val documentsAllowed: DocumentsAllowed?,
    val countryExpected: String?,
    val country: String?,
    val facePrivacyModeEnabled: Boolean?,
    val faceAudioRecordingEnabled: Boolean?,
    val questionnaire: Questionnaire?,
    val documentAiDocuments: List<DocumentAiDocument>?,
) {
    companion object {
        fun from(raw: SessionStepResponse): SessionStepData = TODO("owned by a later issue")
    }
}

class DocumentsAllowed {
    fun allowedCountryCodes(): List<String>? = TODO("owned by a later issue")

    fun enabledDocuments(countryCode: String): List<DocumentType> = TODO("owned by a later issue")
}

class Questionnaire(val questionnaireId: String?)

class DocumentAiDocument
