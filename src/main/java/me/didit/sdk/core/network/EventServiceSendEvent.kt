/*
 * Posts one session event to the backend as a multipart form carrying the event, current feature
 * step, device info and device fingerprint data. sendEvent needs the SDK's session id, session
 * token and application context; if any is null it reports false through onResult and sends
 * nothing. The call is made synchronously with execute() inside the suspend function, and any
 * exception is caught and reported as false, so callers learn the outcome only through onResult.
 */
package me.didit.sdk.core.network

import android.util.Log

import me.didit.sdk.DiditSdk
import me.didit.sdk.core.utils.DeviceInfo
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep
import me.didit.sdk.models.SessionEventType

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun sendEvent(
    eventType: SessionEventType,
    component: SessionEventComponent,
    step: SessionEventStep,
    details: Map<String, Any> = emptyMap(),
    file: ByteArray? = null,
    onResult: ((Boolean) -> Unit)? = null
) {
    try {
        val sessionId = DiditSdk.getSessionId() ?: run {
            onResult?.invoke(false)
            return
        }
        val sessionToken = ApiClient.getSessionToken() ?: run {
            onResult?.invoke(false)
            return
        }
        val appContext = DiditSdk.getApplicationContext() ?: run {
            onResult?.invoke(false)
            return
        }

        // Falls back to "UNKNOWN" when no step data has been loaded yet.
        val featureStep = DiditSdk.getSessionStepData()?.currentStep?.value ?: "UNKNOWN"

        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("event_type", eventType.value)
            .addFormDataPart("component", component.value)
            .addFormDataPart("feature_step", featureStep)
            .addFormDataPart("step", step.value)
            .addFormDataPart("sent_at", System.currentTimeMillis().toString())

        // Copies the caller's map so it is left unchanged; these two keys overwrite any caller
        // entries with the same names.
        val enrichedDetails = details.toMutableMap().apply {
            put("integration_type", "sdk-android")
            put("sdk_version", "4.7.1")
        }
        builder.addFormDataPart("details", EventService.gson.toJson(enrichedDetails))
        builder.addFormDataPart("device_info", DeviceInfo.current(appContext).toJson())
        DeviceFingerprintTransport.addMultipartPayload(builder, appContext)

        // The optional file is attached as a JPEG part named document.jpg.
        file?.let { fileData ->
            builder.addFormDataPart(
                "file", "document.jpg",
                fileData.toRequestBody("image/jpeg".toMediaType())
            )
        }

        val request = DeviceFingerprintTransport.addHeaders(
            Request.Builder().url(ApiConfig.url(ApiConfig.Endpoints.events(sessionId)))
                .post(builder.build())
                .addHeader("Session-Token", sessionToken),
            appContext
        ).build()

        val response = EventService.okHttpClient.newCall(request).execute()
        // Closed at once since only the status code and success flag are used afterwards.
        response.close()
        if (SdkLogger.isEnabled) {
            Log.d(
                "DiditSDK",
                "[EventService] Event sent: ${eventType.value}/${step.value} (${response.code})"
            )
        }
        // True only for a 2xx status; other statuses report false without throwing.
        onResult?.invoke(response.isSuccessful)
    } catch (e: Exception) {
        if (SdkLogger.isEnabled) {
            Log.e("DiditSDK", "[EventService] Failed to send event: ${e.message}")
        }
        onResult?.invoke(false)
    }
}
