package me.didit.sdk.features.face.webview

import org.json.JSONObject

/** The JavaScript bridge of the active liveness page, added as "sdkBridge". */
class SdkBridgeInterface(private val onEvent: (event: String) -> Unit) {
    /** Takes a JSON message such as `{"event": "cameraReady"}` and passes on its event. */
    @android.webkit.JavascriptInterface
    fun postMessage(message: String) {
        JSONObject(message).optString("event").takeIf { it.isNotEmpty() }?.let(onEvent)
    }
}
