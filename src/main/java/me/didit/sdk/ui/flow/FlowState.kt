/*
 * Defines the states the verification flow can be in and groups session steps into features the
 * user sees as one. Each FeatureType names its title resource and the SessionCurrentStep values it
 * runs. FeatureType.of finds a step's feature by checking the entries in declaration order.
 * ErrorConfig pairs the title and message resources shown on the error screen.
 */
package me.didit.sdk.ui.flow

import androidx.annotation.StringRes
import me.didit.sdk.R
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.models.session.SessionCurrentStep.*

sealed class FlowState {
    object Start : FlowState()
    // instanceNumber counts how often this feature has come up so far in the session; 2 means its
    // second appearance.
    data class Transition(val step: SessionCurrentStep, val instanceNumber: Int, val feature: FeatureType) : FlowState()
    data class Step(val step: SessionCurrentStep) : FlowState()
    object ResubmitInfo : FlowState()
    object Done : FlowState()
    object Error : FlowState()
}

/** A part of the verification that the user sees as one, and the session steps it runs. */
enum class FeatureType(@StringRes val title: Int, vararg val steps: SessionCurrentStep) {
    DOCUMENT(R.string.feature_document, OCR, OCR_BACK),
    NFC_CHIP(R.string.feature_nfc, NFC),
    FACE_SCAN(R.string.feature_face, FACE, LIVENESS, FACE_MATCH, AGE_ESTIMATION),
    ADDRESS(R.string.feature_proof_of_address, PROOF_OF_ADDRESS),
    PHONE_NUMBER(R.string.feature_phone, PHONE, PHONE_VERIFICATION),
    EMAIL_ADDRESS(R.string.feature_email, EMAIL, EMAIL_VERIFICATION),
    QUESTIONS(R.string.feature_questionnaire, QUESTIONNAIRE),
    BUSINESS(R.string.feature_kyb, KYB_REGISTRY, KYB_COMPANY_AML, KYB_DOCUMENTS, KYB_KEY_PEOPLE),
    CHECKS(R.string.feature_checks, AML, DATABASE_VALIDATION, IP_ANALYSIS),
    DOCUMENT_ANALYSIS(R.string.feature_document_ai, DOCUMENT_AI);

    companion object {
        /**
         * Returns null for a step that is in no feature's list, such as UNKNOWN.
         */
        fun of(step: SessionCurrentStep): FeatureType? = entries.firstOrNull { step in it.steps }
    }
}

/** What the error screen says. */
class ErrorConfig(@StringRes val title: Int, @StringRes val message: Int) {
    companion object {
        val DEFAULT = ErrorConfig(R.string.error_title, R.string.error_message)
    }
}
