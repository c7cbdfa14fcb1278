package me.didit.sdk.models

enum class DocumentType(val apiString: String)
