package me.didit.sdk.core.network

/**
 * The backend's addresses come from system properties that the host app sets before it starts a
 * verification: `didit.verificationBaseUrl` and `didit.webBaseUrl`.
 */
enum class SdkEnvironment {
    PRODUCTION;

    val verificationBaseUrl: String get() = setting("didit.verificationBaseUrl")

    val webBaseUrl: String get() = setting("didit.webBaseUrl")

    private fun setting(name: String): String =
        System.getProperty(name)?.trimEnd('/') ?: throw IllegalStateException("System property $name is not set")
}
