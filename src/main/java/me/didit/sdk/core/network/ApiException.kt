package me.didit.sdk.core.network

/** A backend answer outside 2xx; [detail] is the backend's message for the user, when it gave one. */
class ApiException(val statusCode: Int, message: String? = null, val detail: String? = null) : Exception(message)
