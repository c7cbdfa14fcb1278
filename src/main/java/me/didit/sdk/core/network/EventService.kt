package me.didit.sdk.core.network

import com.google.gson.Gson
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep
import me.didit.sdk.models.SessionEventType
import okhttp3.OkHttpClient

/** Session events for the backend's analytics. */
object EventService {
    val gson: Gson get() = TODO("owned by a later issue")

    val okHttpClient: OkHttpClient get() = TODO("owned by a later issue")

    fun sendEvent(
        type: SessionEventType,
        component: SessionEventComponent,
        step: SessionEventStep,
        metadata: Map<String, Any>,
        fileData: ByteArray?,
    ) {
        TODO("owned by a later issue")
    }

    fun buttonClicked(
        component: SessionEventComponent,
        step: SessionEventStep,
        buttonTitle: String,
        metadata: Map<String, Any>,
    ) {
        TODO("owned by a later issue")
    }

    fun cameraErrorLog(
        apiErrorCode: String,
        step: SessionEventStep,
        component: SessionEventComponent,
        message: String = "",
        metadata: Map<String, Any>,
    ) {
        TODO("owned by a later issue")
    }

    fun stepRendered(step: SessionEventStep) {
        TODO("owned by a later issue")
    }

    fun sha256Hash(bytes: ByteArray): String = TODO("owned by a later issue")
}
