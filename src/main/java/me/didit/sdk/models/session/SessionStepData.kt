package me.didit.sdk.models.session

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.SessionStatus

/** The current-step answer, as the backend sends it. */
data class SessionStepResponse(
    @SerializedName("session_id") val sessionId: String?,
    @SerializedName("current_step") val currentStep: String?,
    val steps: List<String>?,
    val status: String?,
    @SerializedName("image_capture_methods_allowed") val imageCaptureMethodsAllowed: List<String>?,
    @SerializedName("documents_allowed") val documentsAllowed: Map<String, List<String>>?,
    @SerializedName("country_expected") val countryExpected: String?,
    val country: String?,
    @SerializedName("face_privacy_mode_enabled") val facePrivacyModeEnabled: Boolean?,
    @SerializedName("face_audio_recording_enabled") val faceAudioRecordingEnabled: Boolean?,
    val questionnaire: Questionnaire?,
    @SerializedName("document_ai_documents") val documentAiDocuments: List<DocumentAiDocument>?,
    @SerializedName("completion_display_mode") val completionDisplayMode: String?,
    @SerializedName("face_liveness_method") val faceLivenessMethod: String?,
    @SerializedName("is_sandbox") val isSandbox: Boolean?,
    /** KYB settings: the company as known so far, its key people, its screening status. */
    val company: JsonObject?,
    @SerializedName("key_people") val keyPeople: List<KeyPerson>?,
    @SerializedName("company_aml_status") val companyAmlStatus: String?,
)

/** The current step of the session and its settings. */
class SessionStepData(
    val currentStep: SessionCurrentStep,
    /** The session's steps in order. */
    val steps: List<SessionCurrentStep>,
    val status: SessionStatus,
    val imageCaptureMethodsAllowed: List<ImageCaptureMethod>?,
    val documentsAllowed: DocumentsAllowed?,
    val countryExpected: String?,
    val country: String?,
    val facePrivacyModeEnabled: Boolean?,
    val faceAudioRecordingEnabled: Boolean?,
    val questionnaire: Questionnaire?,
    val documentAiDocuments: List<DocumentAiDocument>?,
    val completionDisplayMode: CompletionDisplayMode,
    /** "ACTIVE" when the face step runs the active liveness page instead of the passive capture. */
    val faceLivenessMethod: String?,
    val isSandbox: Boolean?,
    val company: JsonObject?,
    val keyPeople: List<KeyPerson>?,
    val companyAmlStatus: String?,
) {
    companion object {
        /** A missing current step (a finished session) or one this SDK does not know reads as UNKNOWN. */
        fun from(raw: SessionStepResponse): SessionStepData {
            val steps = raw.steps.orEmpty().mapNotNull { SessionCurrentStep.fromValue(it) }
            return SessionStepData(
                currentStep = SessionCurrentStep.fromValue(raw.currentStep) ?: SessionCurrentStep.UNKNOWN,
                steps = steps,
                status = SessionStatus.fromValue(raw.status),
                imageCaptureMethodsAllowed = raw.imageCaptureMethodsAllowed?.mapNotNull { m -> ImageCaptureMethod.entries.firstOrNull { it.name == m } },
                documentsAllowed = raw.documentsAllowed?.let { DocumentsAllowed(it) },
                countryExpected = raw.countryExpected,
                country = raw.country,
                facePrivacyModeEnabled = raw.facePrivacyModeEnabled,
                faceAudioRecordingEnabled = raw.faceAudioRecordingEnabled,
                questionnaire = raw.questionnaire,
                documentAiDocuments = raw.documentAiDocuments,
                completionDisplayMode = CompletionDisplayMode.entries.firstOrNull { it.name == raw.completionDisplayMode }
                    ?: CompletionDisplayMode.STATUS,
                faceLivenessMethod = raw.faceLivenessMethod,
                isSandbox = raw.isSandbox,
                company = raw.company,
                keyPeople = raw.keyPeople,
                companyAmlStatus = raw.companyAmlStatus,
            )
        }
    }
}

/** The documents the session accepts: ISO alpha-3 country code to document types' API names. */
class DocumentsAllowed(private val byCountry: Map<String, List<String>>) {
    fun allowedCountryCodes(): List<String>? = byCountry.keys.toList()

    fun enabledDocuments(countryCode: String): List<DocumentType> =
        byCountry[countryCode].orEmpty().mapNotNull { DocumentType.fromApiString(it) }
}

data class Questionnaire(
    @SerializedName("questionnaire_id") val questionnaireId: String?,
    /** The questions the user answers, each in text. */
    val questions: List<QuestionnaireQuestion>? = null,
)

/** [required]: the backend takes no submission without an answer to it. */
data class QuestionnaireQuestion(val id: String, val text: String, val required: Boolean = false)

data class DocumentAiDocument(val id: String?, val name: String?)

/** A company's key person (KYB). */
data class KeyPerson(val name: String, val email: String)
