package me.didit.sdk.models

enum class SessionStatus
