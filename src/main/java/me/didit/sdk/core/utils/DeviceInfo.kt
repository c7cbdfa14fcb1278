package me.didit.sdk.core.utils

import android.content.Context
import android.os.Build
import com.google.gson.annotations.SerializedName
import me.didit.sdk.core.network.ApiClient
import java.util.Locale

/** The device facts sent with every event. */
class DeviceInfo(
    val model: String,
    val manufacturer: String,
    @SerializedName("os_version") val osVersion: String,
    @SerializedName("sdk_int") val sdkInt: Int,
    val locale: String,
    @SerializedName("screen_width") val screenWidth: Int,
    @SerializedName("screen_height") val screenHeight: Int,
) {
    fun toJson(): String = ApiClient.gson.toJson(this)

    companion object {
        fun current(context: Context): DeviceInfo {
            val metrics = context.resources.displayMetrics
            return DeviceInfo(
                Build.MODEL, Build.MANUFACTURER, Build.VERSION.RELEASE, Build.VERSION.SDK_INT,
                Locale.getDefault().toLanguageTag(), metrics.widthPixels, metrics.heightPixels,
            )
        }
    }
}
