package me.didit.sdk.core.utils

object SdkLogger {
    /** The same value as [isEnabled], in property form. */
    @get:JvmName("isEnabledValue")
    val isEnabled: Boolean get() = TODO("owned by a later issue")

    fun isEnabled(): Boolean = TODO("owned by a later issue")
}
