package me.didit.sdk.models

import com.google.gson.annotations.SerializedName
import me.didit.sdk.models.session.SessionCurrentStep

/** The backend's answer to a step's submission: the session's next step, or none when it is done. */
data class NextStepResponse(
    @SerializedName("next_step") val nextStep: String?,
    @SerializedName("resubmission_requested") val resubmissionRequested: Boolean? = null,
) {
    val nextStepEnum: SessionCurrentStep? get() = SessionCurrentStep.fromValue(nextStep)
}
