/*
 * Both methods compute the same fingerprint on each call and attach it, one as a multipart field
 * and one as a request header. The parts are joined with "|" and hashed with
 * EventService.sha256Hash.
 */
package me.didit.sdk.core.network

import android.content.Context
import android.os.Build
import android.provider.Settings
import okhttp3.MultipartBody
import okhttp3.Request

/** Sends a fingerprint of this device: SHA-256 of its stable build properties and ANDROID_ID. */
object DeviceFingerprintTransport {
    fun addMultipartPayload(builder: MultipartBody.Builder, context: Context) {
        builder.addFormDataPart("device_fingerprint", fingerprint(context))
    }

    fun addHeaders(builder: Request.Builder, context: Context): Request.Builder =
        builder.header("X-Device-Fingerprint", fingerprint(context))

    private fun fingerprint(context: Context): String {
        // If ANDROID_ID is null, joinToString writes it as "null".
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val parts = listOf(Build.MANUFACTURER, Build.BRAND, Build.MODEL, Build.DEVICE, Build.BOARD, Build.HARDWARE, androidId)
        return EventService.sha256Hash(parts.joinToString("|").toByteArray())
    }
}
