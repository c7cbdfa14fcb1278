package me.didit.sdk.core.utils

import android.content.Context

class DeviceInfo {
    fun toJson(): String = TODO("owned by a later issue")

    companion object {
        fun current(context: Context): DeviceInfo = TODO("owned by a later issue")
    }
}
