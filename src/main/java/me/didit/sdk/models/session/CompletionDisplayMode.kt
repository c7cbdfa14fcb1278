package me.didit.sdk.models.session

/** What the done screen shows: the session's status, or only a thank-you message. */
enum class CompletionDisplayMode { STATUS, MESSAGE }
