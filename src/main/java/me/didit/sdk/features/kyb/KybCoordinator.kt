package me.didit.sdk.features.kyb

import android.content.Context
import android.net.Uri
import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import me.didit.sdk.core.network.ApiClient
import me.didit.sdk.core.network.DiditApiService
import me.didit.sdk.core.network.StepRecovery
import me.didit.sdk.core.network.callApi
import me.didit.sdk.core.network.uriPart
import me.didit.sdk.features.kyb.components.CompanyFormState
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.KeyPerson
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.models.session.SessionStepData
import retrofit2.Response

/** Holds the KYB step on screen and sends its answers; the backend's next step moves the flow on. */
class KybCoordinator {
    var onComplete: (SessionCurrentStep) -> Unit = {}
    var onResponse: (NextStepResponse) -> Unit = {}
    var onStepChanged: (SessionCurrentStep) -> Unit = {}

    private val _step = MutableStateFlow<SessionCurrentStep?>(null)
    /** The KYB step on screen; null until [start]. */
    val step: StateFlow<SessionCurrentStep?> = _step
    /** The settings of the step on screen. */
    var stepData: SessionStepData? = null
        private set
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy
    private val _error = MutableStateFlow<String?>(null)
    /** The backend's error code (or the failure) of the last answer, until the next one. */
    val error: StateFlow<String?> = _error

    suspend fun start(step: SessionCurrentStep, stepData: SessionStepData?) {
        this.stepData = stepData
        _error.value = null
        _step.value = step
    }

    /** The company the session already knows, as the form's values; what it lacks stays blank. */
    val company: CompanyFormState
        get() {
            val values = snakeCase.toJsonTree(CompanyFormState()).asJsonObject
            stepData?.company?.entrySet()?.forEach { (key, value) -> if (!value.isJsonNull && values.has(key)) values.add(key, value) }
            return snakeCase.fromJson(values, CompanyFormState::class.java)
        }

    suspend fun selectCompany(company: CompanyFormState) = send { selectKybCompany(snakeCase.toJsonTree(company).asJsonObject) }

    suspend fun submitKeyPeople(people: List<KeyPerson>) =
        send { submitKybKeyPeople(JsonObject().apply { add("key_people", ApiClient.gson.toJsonTree(people)) }) }

    suspend fun uploadDocuments(context: Context, files: List<Uri>) = send {
        uploadKybDocuments(files.map { uriPart(context, "documents", it) })
    }

    /** Ends the KYB steps once the company's screening is shown. */
    suspend fun submit() = send { submitKyb(JsonObject()) }

    /**
     * Sends one answer; a next step inside KYB is shown here, any other goes to the flow. After a
     * failure that StepRecovery recovers from, the current step goes to the flow by [onComplete].
     */
    private suspend fun send(call: suspend DiditApiService.() -> Response<NextStepResponse>) {
        _busy.value = true
        _error.value = null
        try {
            val response = callApi(call)
            val next = response.nextStepEnum
            if (next != null && next in KYB_STEPS && response.resubmissionRequested != true) {
                // The next step's settings land in DiditSdk before the flow restarts this coordinator.
                StepRecovery.fetchCurrentStep("kyb_step")
                onStepChanged(next)
            } else {
                onResponse(response)
            }
        } catch (e: Exception) {
            val recovered = StepRecovery.recoverAfterPostFailure(e, "kyb_submission")
            _error.value = e.message ?: e.javaClass.simpleName
            recovered?.let(onComplete)
        } finally {
            _busy.value = false
        }
    }

    private companion object {
        val KYB_STEPS = setOf(
            SessionCurrentStep.KYB_REGISTRY, SessionCurrentStep.KYB_COMPANY_AML,
            SessionCurrentStep.KYB_DOCUMENTS, SessionCurrentStep.KYB_KEY_PEOPLE,
        )
        /** The backend's JSON names the company's fields in snake_case. */
        val snakeCase = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
    }
}

/** Whether the ISO alpha-2 [code] is the United States. */
fun isUSCountry(code: String): Boolean = code.equals("US", ignoreCase = true)
