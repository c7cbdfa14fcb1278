package me.didit.sdk.core.network

import com.google.gson.Gson
import com.google.gson.JsonObject
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/** The backend client: one OkHttp client that sends the session's token, Retrofit over it. */
object ApiClient {
    @Volatile
    private var sessionToken: String? = null

    val gson = Gson()

    val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val token = sessionToken
            val request = chain.request()
            chain.proceed(if (token == null) request else request.newBuilder().header("Session-Token", token).build())
        }
        .build()

    fun getSessionToken(): String? = sessionToken

    /** Keeps the session's token and builds the service against the current base URL. */
    internal fun createService(sessionToken: String): DiditApiService {
        this.sessionToken = sessionToken
        return Retrofit.Builder()
            .baseUrl(ApiConfig.baseUrl + "/")
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(DiditApiService::class.java)
    }

    /** The body of a 2xx answer; otherwise an [ApiException] with the status, the error code and the detail. */
    fun <T> bodyOrThrow(response: Response<T>): T {
        val body = response.body()
        if (response.isSuccessful && body != null) return body
        val error = response.errorBody()?.string()
        val detail = try { gson.fromJson(error, JsonObject::class.java)?.get("detail")?.asString } catch (_: Exception) { null }
        throw ApiException(response.code(), ApiErrorCodes.parse(error), detail)
    }
}
