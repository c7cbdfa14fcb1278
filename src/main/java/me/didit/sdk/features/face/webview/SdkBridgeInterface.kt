package me.didit.sdk.features.face.webview

/** The JavaScript bridge of the active liveness page, added as "sdkBridge". */
class SdkBridgeInterface(private val onEvent: (event: String) -> Unit) {
    @android.webkit.JavascriptInterface
    fun postMessage(message: String) {
        TODO("owned by a later issue")
    }
}
