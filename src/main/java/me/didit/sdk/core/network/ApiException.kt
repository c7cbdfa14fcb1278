package me.didit.sdk.core.network

/** A backend answer outside 2xx. */
class ApiException(val statusCode: Int, message: String? = null) : Exception(message)
