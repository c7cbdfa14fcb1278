package me.didit.sdk.models

import com.google.gson.annotations.SerializedName

/** JSON bodies of the email, phone and questionnaire steps' requests. */
data class EmailVerifyRequest(val email: String)

/** [phoneNumber] in international form: "+", the calling code, the national number. */
data class PhoneVerifyRequest(@SerializedName("phone_number") val phoneNumber: String)

data class VerifyCodeRequest(val code: String)

/** [answers]: question id to the user's answer. */
data class QuestionnaireSubmission(
    @SerializedName("questionnaire_id") val questionnaireId: String,
    val answers: Map<String, String>,
)
