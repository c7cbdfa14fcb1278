/*
 * Its helpers fill in the event type, component and metadata, and all of them go through
 * sendEvent. sendEvent launches the top-level suspend sendEvent on an IO scope and returns at
 * once. The SupervisorJob keeps one failed send from cancelling the scope for later events.
 */
package me.didit.sdk.core.network

import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep
import me.didit.sdk.models.SessionEventType
import okhttp3.OkHttpClient
import java.security.MessageDigest

/** Session events for the backend's analytics. */
object EventService {
    /**
     * A getter, so each read returns ApiClient's current instance.
     */
    val gson: Gson get() = ApiClient.gson

    val okHttpClient: OkHttpClient get() = ApiClient.okHttpClient

    /**
     * Not tied to any activity, so a send keeps going after the screen that started it closes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Fire and forget: the suspend top-level `sendEvent` runs off the main thread. */
    fun sendEvent(
        type: SessionEventType,
        component: SessionEventComponent,
        step: SessionEventStep,
        metadata: Map<String, Any>,
        fileData: ByteArray?,
    ) {
        scope.launch { me.didit.sdk.core.network.sendEvent(type, component, step, metadata, fileData) }
    }

    fun buttonClicked(
        component: SessionEventComponent,
        step: SessionEventStep,
        buttonTitle: String,
        metadata: Map<String, Any>,
    ) {
        // On a duplicate key, button_title replaces the one in metadata.
        sendEvent(SessionEventType.BUTTON_CLICKED, component, step, metadata + ("button_title" to buttonTitle), null)
    }

    fun cameraErrorLog(
        apiErrorCode: String,
        step: SessionEventStep,
        component: SessionEventComponent,
        message: String = "",
        metadata: Map<String, Any>,
    ) {
        // api_error_code and message replace keys of the same name in metadata; message defaults
        // to "".
        val details = metadata + mapOf("api_error_code" to apiErrorCode, "message" to message)
        sendEvent(SessionEventType.CAMERA_ERROR, component, step, details, null)
    }

    fun stepRendered(step: SessionEventStep) {
        // Sent with no metadata and no file.
        sendEvent(SessionEventType.STEP_RENDERED, SessionEventComponent.SCREEN, step, emptyMap(), null)
    }

    /** Lowercase hex SHA-256 of [bytes]. */
    fun sha256Hash(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
