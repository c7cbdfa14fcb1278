package me.didit.sdk.core.utils

/** Debug logging, off unless the host sets [enabled] or the system property `didit.logging` to true. */
object SdkLogger {
    @Volatile
    var enabled: Boolean = System.getProperty("didit.logging").toBoolean()

    /** The same value as [isEnabled], in property form. */
    @get:JvmName("isEnabledValue")
    val isEnabled: Boolean get() = enabled

    fun isEnabled(): Boolean = enabled
}
