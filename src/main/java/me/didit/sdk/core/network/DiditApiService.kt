package me.didit.sdk.core.network

import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.SessionStepResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/** The backend's endpoints, paths from [ApiConfig.Endpoints]. */
interface DiditApiService {
    @GET(ApiConfig.Endpoints.SESSION_STEP)
    suspend fun getSessionStep(@Query("language") languageCode: String): Response<SessionStepResponse>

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
