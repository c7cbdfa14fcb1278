/*
 * Builds absolute backend URLs by joining the environment's verification base URL with relative
 * endpoint paths kept in the nested Endpoints object. The base and web URLs are read from
 * environment on each access rather than stored, and callers pass an Endpoints constant or
 * function result to url().
 */
package me.didit.sdk.core.network

/**
 * API configuration — centralizes base URL and endpoint paths.
 */
object ApiConfig {
    // The environment is fixed; assigned values are ignored.
    var environment: SdkEnvironment = SdkEnvironment.PRODUCTION
        set(value) {}

    val baseUrl: String
        get() = environment.verificationBaseUrl

    val webUrl: String
        get() = environment.webBaseUrl

    /**
     * Plain concatenation with no separator handling, so url(Endpoints.OCR) yields baseUrl
     * followed directly by "/v1/kyc/ocr/".
     */
    fun url(endpoint: String): String = "$baseUrl$endpoint"

    /**
     * Every path begins and ends with a slash, and each carries its own API version prefix (v1, v2
     * or v3).
     */
    object Endpoints {
        // Workflow
        fun workflowSession(workflowId: String) = "/v1/session/unilink/$workflowId/"

        // Session creation
        const val CREATE_SESSION = "/v2/session/"

        // Step / Session
        const val SESSION_STEP = "/v1/session/current-step/"
        const val QUESTIONNAIRE_SUBMIT = "/v2/questionnaire/submit/"
        const val OCR = "/v1/kyc/ocr/"
        const val DOCUMENT_AI_DOCUMENTS = "/v3/document-ai/documents/"
        const val POA_OCR = "/v2/poa/ocr/"
        const val FACE_ANALYZE = "/v1/face/analyze/"
        const val NFC = "/v1/kyc/epassport/"
        const val SKIP_NFC = "/v1/kyc/epassport/skip/"
        const val EMAIL_VERIFY = "/v1/email/verify/"
        const val EMAIL_VERIFY_CHECK = "/v1/email/verify/check/"
        const val PHONE_VERIFY = "/v1/phone/verify/"
        const val PHONE_VERIFY_CHECK = "/v1/phone/verify/check/"
        /**
         * The session id is embedded in the path; sendEvent posts analytics events here.
         */
        fun events(sessionId: String) = "/v1/session/$sessionId/events/create/"
        fun sandboxArm(sessionId: String) = "/v3/session/$sessionId/sandbox/arm/"
        const val SANDBOX_SCENARIOS = "/v1/sandbox/scenarios/"

        // KYB
        const val KYB_SEARCH = "/v1/kyb/search/"
        const val KYB_SEARCH_STATUS = "/v1/kyb/search/status/"
        const val KYB_SELECT = "/v1/kyb/select/"
        const val KYB_KEY_PEOPLE = "/v1/kyb/key-people/"
        const val KYB_SEND_PARTY_EMAIL = "/v1/kyb/send-party-email/"
        const val KYB_DOCUMENTS = "/v1/kyb/documents/"
        const val KYB_SUBMIT = "/v1/kyb/submit/"
    }
}
