package me.didit.sdk

import me.didit.sdk.models.SessionStatus

/** The outcome that the host app gets back when the flow ends. */
sealed class VerificationResult {
    /** The user went through the flow; [status] is the session's status at its end. */
    data class Completed(val status: SessionStatus) : VerificationResult()

    /** The user left before the end. */
    object Cancelled : VerificationResult()
}
