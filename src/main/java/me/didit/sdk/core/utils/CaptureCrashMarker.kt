package me.didit.sdk.core.utils

import android.content.Context

object CaptureCrashMarker {
    fun arm(context: Context, step: String, sessionId: String?) {
        TODO("owned by a later issue")
    }

    fun disarmCurrentProcess(context: Context) {
        TODO("owned by a later issue")
    }
}
