/*
 * Maps the backend's session status strings, spaces included, to an enum.
 */
package me.didit.sdk.models

enum class SessionStatus(val value: String) {
    NOT_STARTED("Not Started"),
    IN_PROGRESS("In Progress"),
    IN_REVIEW("In Review"),
    APPROVED("Approved"),
    DECLINED("Declined");

    companion object {
        /**
         * Null or unknown strings read as IN_PROGRESS.
         */
        fun fromValue(value: String?): SessionStatus = entries.firstOrNull { it.value == value } ?: IN_PROGRESS
    }
}
