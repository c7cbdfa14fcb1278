package me.didit.sdk.core.network

import com.google.gson.JsonObject
import me.didit.sdk.models.NextStepResponse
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
    @GET(ApiConfig.Endpoints.SESSION_STEP)
    suspend fun getSessionStep(@Query("language") languageCode: String): Response<SessionStepResponse>

    @Multipart
    @POST(ApiConfig.Endpoints.FACE_ANALYZE)
    suspend fun analyzeFace(@Part parts: List<MultipartBody.Part>): Response<NextStepResponse>

    @POST(ApiConfig.Endpoints.KYB_SELECT)
    suspend fun selectKybCompany(@Body company: JsonObject): Response<NextStepResponse>

    @POST(ApiConfig.Endpoints.KYB_KEY_PEOPLE)
    suspend fun submitKybKeyPeople(@Body body: JsonObject): Response<NextStepResponse>

    @Multipart
    @POST(ApiConfig.Endpoints.KYB_DOCUMENTS)
    suspend fun uploadKybDocuments(@Part files: List<MultipartBody.Part>): Response<NextStepResponse>

    @POST(ApiConfig.Endpoints.KYB_SUBMIT)
    suspend fun submitKyb(@Body body: JsonObject): Response<NextStepResponse>

    /** One side of an identity document; absent parts are left out. */
    @Multipart
    @POST(ApiConfig.Endpoints.OCR)
    suspend fun uploadDocument(
        @Part image: MultipartBody.Part,
        @Part("side") side: RequestBody,
        @Part("document_type") documentType: RequestBody?,
        @Part("country") country: RequestBody?,
    ): Response<NextStepResponse>
}
