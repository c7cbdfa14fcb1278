/*
 * Retrofit builds the implementation in ApiClient.createService. Paths resolve against
 * ApiConfig.baseUrl plus "/", and each request carries Session-Token through ApiClient's
 * interceptor. Every method returns the raw Response, so callers such as callApi pass it to
 * ApiClient.bodyOrThrow to get the body or an ApiException. Multipart methods take ready-made
 * parts, such as those that jpegPart and uriPart build, with names set by the caller.
 */
package me.didit.sdk.core.network

import com.google.gson.JsonObject
import me.didit.sdk.models.EmailVerifyRequest
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.PhoneVerifyRequest
import me.didit.sdk.models.QuestionnaireSubmission
import me.didit.sdk.models.VerifyCodeRequest
import me.didit.sdk.models.session.SessionStepResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/** The backend's endpoints, paths from [ApiConfig.Endpoints]. */
interface DiditApiService {
    /**
     * language is sent as a query parameter, for example ?language=en.
     */
    @GET(ApiConfig.Endpoints.SESSION_STEP)
    suspend fun getSessionStep(@Query("language") languageCode: String): Response<SessionStepResponse>

    /**
     * The parts are sent as given; their field names come from the caller.
     */
    @Multipart
    @POST(ApiConfig.Endpoints.FACE_ANALYZE)
    suspend fun analyzeFace(@Part parts: List<MultipartBody.Part>): Response<NextStepResponse>

    /**
     * Like the other JsonObject bodies below, it is serialized by the Gson converter exactly as
     * the caller built it.
     */
    @POST(ApiConfig.Endpoints.KYB_SELECT)
    suspend fun selectKybCompany(@Body company: JsonObject): Response<NextStepResponse>

    @POST(ApiConfig.Endpoints.KYB_KEY_PEOPLE)
    suspend fun submitKybKeyPeople(@Body body: JsonObject): Response<NextStepResponse>

    /**
     * Each file is its own part in one request.
     */
    @Multipart
    @POST(ApiConfig.Endpoints.KYB_DOCUMENTS)
    suspend fun uploadKybDocuments(@Part files: List<MultipartBody.Part>): Response<NextStepResponse>

    @POST(ApiConfig.Endpoints.KYB_SUBMIT)
    suspend fun submitKyb(@Body body: JsonObject): Response<NextStepResponse>

    /** One side of an identity document, with its capture's video segments; absent parts are left out. */
    @Multipart
    @POST(ApiConfig.Endpoints.OCR)
    suspend fun uploadDocument(
        @Part image: MultipartBody.Part,
        @Part("side") side: RequestBody,
        @Part("document_type") documentType: RequestBody?,
        @Part("country") country: RequestBody?,
        @Part videos: List<MultipartBody.Part>,
    ): Response<NextStepResponse>

    /**
     * Sending a code and checking it are two separate calls. The check sends a VerifyCodeRequest,
     * and its answer has no body to read.
     */
    @POST(ApiConfig.Endpoints.EMAIL_VERIFY)
    suspend fun sendEmailCode(@Body body: EmailVerifyRequest): Response<Unit>

    @POST(ApiConfig.Endpoints.EMAIL_VERIFY_CHECK)
    suspend fun checkEmailCode(@Body body: VerifyCodeRequest): Response<Unit>

    @POST(ApiConfig.Endpoints.PHONE_VERIFY)
    suspend fun sendPhoneCode(@Body body: PhoneVerifyRequest): Response<Unit>

    @POST(ApiConfig.Endpoints.PHONE_VERIFY_CHECK)
    suspend fun checkPhoneCode(@Body body: VerifyCodeRequest): Response<Unit>

    @POST(ApiConfig.Endpoints.QUESTIONNAIRE_SUBMIT)
    suspend fun submitQuestionnaire(@Body body: QuestionnaireSubmission): Response<NextStepResponse>

    /**
     * The POST carries no body; NfcStepRegistry calls it to skip the NFC step at the backend.
     */
    @POST(ApiConfig.Endpoints.SKIP_NFC)
    suspend fun skipNfc(): Response<Unit>

    @Multipart
    @POST(ApiConfig.Endpoints.POA_OCR)
    suspend fun uploadProofOfAddress(@Part document: MultipartBody.Part): Response<NextStepResponse>

    /**
     * The document_id text part identifies which requested document the file answers.
     */
    @Multipart
    @POST(ApiConfig.Endpoints.DOCUMENT_AI_DOCUMENTS)
    suspend fun uploadDocumentAiDocument(
        @Part("document_id") documentId: RequestBody,
        @Part file: MultipartBody.Part,
    ): Response<NextStepResponse>
}
