package me.didit.sdk.models.session

enum class CompletionDisplayMode
