package me.didit.sdk

import android.content.Context
import me.didit.sdk.core.network.DiditApiService
import me.didit.sdk.models.session.SessionStepData

/** The SDK's entry point and the state that the whole flow reads. */
object DiditSdk {
    fun getSessionId(): String? = TODO("owned by a later issue")

    fun getApplicationContext(): Context? = TODO("owned by a later issue")

    fun getSessionStepData(): SessionStepData? = TODO("owned by a later issue")

    /** The same value as [getSessionStepData], in property form. */
    @get:JvmName("sessionStepDataValue")
    val sessionStepData: SessionStepData? get() = TODO("owned by a later issue")

    fun updateSessionStepData(stepData: SessionStepData) {
        TODO("owned by a later issue")
    }

    fun getApiService(): DiditApiService? = TODO("owned by a later issue")

    fun getLanguageCode(): String = TODO("owned by a later issue")

    fun getConfiguration(): Configuration? = TODO("owned by a later issue")
}
