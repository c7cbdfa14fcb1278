/*
 * Names each session step the SDK can route to. Each value equals its enum name, as the backend
 * sends it.
 */
package me.didit.sdk.models.session

enum class SessionCurrentStep(val value: String) {
    OCR("OCR"),
    OCR_BACK("OCR_BACK"),
    QUESTIONNAIRE("QUESTIONNAIRE"),
    NFC("NFC"),
    PROOF_OF_ADDRESS("PROOF_OF_ADDRESS"),
    PHONE("PHONE"),
    PHONE_VERIFICATION("PHONE_VERIFICATION"),
    EMAIL("EMAIL"),
    EMAIL_VERIFICATION("EMAIL_VERIFICATION"),
    FACE("FACE"),
    LIVENESS("LIVENESS"),
    FACE_MATCH("FACE_MATCH"),
    AGE_ESTIMATION("AGE_ESTIMATION"),
    KYB_REGISTRY("KYB_REGISTRY"),
    KYB_COMPANY_AML("KYB_COMPANY_AML"),
    KYB_DOCUMENTS("KYB_DOCUMENTS"),
    KYB_KEY_PEOPLE("KYB_KEY_PEOPLE"),
    AML("AML"),
    DATABASE_VALIDATION("DATABASE_VALIDATION"),
    IP_ANALYSIS("IP_ANALYSIS"),
    DOCUMENT_AI("DOCUMENT_AI"),
    /** A step that this SDK does not know. */
    UNKNOWN("UNKNOWN");

    companion object {
        /**
         * Case-sensitive exact match. Null or unknown strings give null, which
         * SessionStepData.from turns into UNKNOWN for the current step and drops from the steps
         * list.
         */
        fun fromValue(value: String?): SessionCurrentStep? = entries.firstOrNull { it.value == value }
    }
}
