package me.didit.sdk.core.network

import me.didit.sdk.models.session.SessionStepResponse
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

/** The backend's endpoints, paths from [ApiConfig.Endpoints]. */
interface DiditApiService {
    @GET(ApiConfig.Endpoints.SESSION_STEP)
    suspend fun getSessionStep(@Query("language") languageCode: String): Response<SessionStepResponse>
}
