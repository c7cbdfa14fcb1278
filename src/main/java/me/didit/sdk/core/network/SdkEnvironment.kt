package me.didit.sdk.core.network

enum class SdkEnvironment {
    PRODUCTION;

    val verificationBaseUrl: String get() = TODO("owned by a later issue")

    val webBaseUrl: String get() = TODO("owned by a later issue")
}
