package me.didit.sdk.core.network

import android.content.Context
import okhttp3.MultipartBody
import okhttp3.Request

object DeviceFingerprintTransport {
    fun addMultipartPayload(builder: MultipartBody.Builder, context: Context) {
        TODO("owned by a later issue")
    }

    fun addHeaders(builder: Request.Builder, context: Context): Request.Builder = TODO("owned by a later issue")
}
