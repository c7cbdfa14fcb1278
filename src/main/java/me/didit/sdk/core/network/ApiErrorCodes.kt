package me.didit.sdk.core.network

import com.google.gson.Gson

/** Backend error codes and their extraction from error bodies. */
object ApiErrorCodes {
    const val KYB_REGISTRY_PROVIDER_UNAVAILABLE = "kyb_registry_provider_unavailable"

    private val gson = Gson()

    /** Extract the top-level `code` from an error body, or null. */
    fun parse(responseBody: String?): String? = try {
        @Suppress("UNCHECKED_CAST")
        val map = responseBody?.let { gson.fromJson(it, Map::class.java) as? Map<String, Any?> }
        val code = map?.get("code") as? String
        // A blank code is treated the same as a missing one.
        if (code.isNullOrBlank()) null else code
    } catch (_: Exception) { null }
}
