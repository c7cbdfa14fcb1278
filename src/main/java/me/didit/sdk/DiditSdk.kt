package me.didit.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import me.didit.sdk.core.network.ApiClient
import me.didit.sdk.core.network.DiditApiService
import me.didit.sdk.core.utils.CaptureCrashMarker
import me.didit.sdk.models.session.SessionStepData
import java.util.Locale

/** The SDK's entry point and the state that the whole flow reads. */
object DiditSdk {
    @Volatile private var applicationContext: Context? = null
    @Volatile private var sessionId: String? = null
    @Volatile private var configuration: Configuration? = null
    @Volatile private var apiService: DiditApiService? = null
    @Volatile private var stepData: SessionStepData? = null
    @Volatile private var onResult: ((VerificationResult) -> Unit)? = null

    /**
     * Starts the verification of a session that the host created: opens the SDK's activity, and
     * hands [onResult] the outcome when the flow ends or the user exits.
     */
    fun startVerification(
        context: Context,
        sessionId: String,
        sessionToken: String,
        configuration: Configuration = Configuration.DEFAULT,
        onResult: (VerificationResult) -> Unit,
    ) {
        configure(context, sessionId, sessionToken, configuration)
        CaptureCrashMarker.reportPendingProcessDeath(context)
        this.onResult = onResult
        val intent = Intent(context, VerificationActivity::class.java)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    internal fun finish(result: VerificationResult) {
        onResult?.invoke(result)
        onResult = null
    }

    /** Keeps the session that the host created, for the core layer. */
    internal fun configure(context: Context, sessionId: String, sessionToken: String, configuration: Configuration) {
        applicationContext = context.applicationContext
        this.sessionId = sessionId
        this.configuration = configuration
        apiService = ApiClient.createService(sessionToken)
        stepData = null
    }

    fun getSessionId(): String? = sessionId

    fun getApplicationContext(): Context? = applicationContext

    fun getSessionStepData(): SessionStepData? = stepData

    /** The same value as [getSessionStepData], in property form. */
    @get:JvmName("sessionStepDataValue")
    val sessionStepData: SessionStepData? get() = stepData

    fun updateSessionStepData(stepData: SessionStepData) {
        this.stepData = stepData
    }

    fun getApiService(): DiditApiService? = apiService

    fun getLanguageCode(): String = Locale.getDefault().language

    fun getConfiguration(): Configuration? = configuration
}
