package me.didit.sdk.core.network

object ApiClient {
    fun getSessionToken(): String? = TODO("owned by a later issue")
}
