package me.didit.sdk.core.network

import android.util.Log

import kotlinx.coroutines.delay

import me.didit.sdk.DiditSdk
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.models.session.SessionStepData

internal object StepRecovery {
    /**
     * A 4xx means the server rejected the request, so there is no recovery. 5xx responses, other
     * statuses and non-ApiException errors such as network failures do trigger recovery.
     */
    fun shouldRecoverAfterPostFailure(error: Throwable): Boolean {
        val statusCode = (error as? ApiException)?.statusCode ?: return true
        return statusCode !in 400..499
    }

    /**
     * After a failed submission that [shouldRecoverAfterPostFailure] recovers from, waits for the
     * current step: the submission's step if it did not land, the next one if it did. Null for a 4xx.
     */
    suspend fun recoverAfterPostFailure(error: Throwable, reason: String): SessionCurrentStep? =
        if (shouldRecoverAfterPostFailure(error)) refreshCurrentStepUntilSuccess(reason)?.currentStep else null

    /**
     * Returns null on any failure instead of throwing. On success it also stores the step in
     * DiditSdk.
     */
    suspend fun fetchCurrentStep(reason: String): SessionStepData? {
        return try {
            val api = DiditSdk.getApiService()
                ?: throw IllegalStateException("API service unavailable")
            val response = api.getSessionStep(DiditSdk.getLanguageCode())
            if (response.isSuccessful) {
                response.body()?.let { rawData ->
                    SessionStepData.from(rawData).also { stepData ->
                        DiditSdk.updateSessionStepData(stepData)
                        if (SdkLogger.isEnabled) {
                            Log.i("DiditSDK", "[StepRecovery] Fetched current step=${stepData.currentStep.value}, reason=$reason")
                        }
                    }
                }
            } else {
                if (SdkLogger.isEnabled) {
                    Log.w("DiditSDK", "[StepRecovery] current-step failed (${response.code()}) for $reason")
                }
                null
            }
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[StepRecovery] current-step error for $reason: ${e.message}")
            }
            null
        }
    }

    /**
     * Retries until the current step is fetched, waiting a little longer after each failed attempt.
     */
    suspend fun refreshCurrentStepUntilSuccess(reason: String): SessionStepData? {
        var attempt = 0
        // Has no attempt limit. Only success or coroutine cancellation, which delay observes, ends
        // the loop.
        while (true) {
            attempt++
            val stepData = fetchCurrentStep(reason)
            if (stepData != null) return stepData
            // The wait grows 2 s per attempt: 7 s, 9 s, 11 s and so on.
            delay(attempt * 2_000L + 5_000L)
        }
    }
}
