/*
 * Hosts a remote liveness page in a WebView shown from Compose, keeps it invisible until it is
 * ready, and turns the page's result navigation into callbacks. Readiness can come from the JS
 * bridge ("ready" or "cameraReady"), from a main-frame load error, or from the five-second timer.
 * All three go through signalReady, which calls onReady at most once and sets the fade target. A
 * navigation whose path contains "/sdk-result" is intercepted and parsed by handleSdkResult. A
 * shared flag lets that result or a main-frame error report at most one outcome, and permission
 * requests are granted only to the origin of the loaded URL.
 */
package me.didit.sdk.features.face.webview

import android.annotation.SuppressLint
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView

import kotlinx.coroutines.delay

import me.didit.sdk.core.utils.SdkLogger

/**
 * A WebView wrapper for presenting configured active liveness verification.
 * Handles the JS bridge, permissions, and error handling.
 *
 * - WebView uses an opaque black background.
 * - Waits for either a JS bridge "ready" signal OR a 5-second timeout before fading in,
 *   so it never gets stuck even if the WebView doesn't signal explicitly.
 * - 250ms fade-in reveals the content smoothly once ready.
 *
 * @param url The URL to load.
 * @param onReady Callback when the WebView and its camera feed are ready to crossfade.
 * @param onComplete Callback for a successful verification.
 * @param onError Callback with an error code and an optional message.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun ActiveLivenessWebView(
    url: String,
    onReady: () -> Unit,
    onComplete: () -> Unit,
    onError: (errorCode: String?, message: String?) -> Unit
) {
    val context = LocalContext.current
    // The bridge, the timer and the WebView callbacks post through this main-looper handler, so
    // state changes and caller callbacks run on the main thread.
    val handler = remember { Handler(Looper.getMainLooper()) }

    // Sets the fade target and is changed only inside signalReady, together with hasSignaledReady.
    val isReady = remember { mutableStateOf(false) }
    // Guards signalReady so onReady fires once even when the bridge, the timer and an error all
    // arrive.
    val hasSignaledReady = remember { mutableStateOf(false) }
    // Set by whichever comes first, the result interception or a main-frame error, so the caller
    // gets one outcome and any later one is dropped.
    val hasHandledResult = remember { mutableStateOf(false) }

    // Remembered once, so it keeps the onReady passed on first composition; an onReady lambda
    // passed on a later recomposition is not used.
    val signalReady = remember {
        {
            if (!hasSignaledReady.value) {
                hasSignaledReady.value = true
                isReady.value = true
                onReady()
            }
        }
    }

    // 5-second fallback: if the JS bridge never signals readiness, show anyway.
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so the timer starts once per entry into composition and is
        // cancelled if the composable leaves before five seconds.
        delay(5000)
        if (!hasSignaledReady.value) {
            if (SdkLogger.isEnabled) Log.i("DiditSDK", "[ActiveLivenessWebView] 5s timeout - auto-signaling ready")
            handler.post { signalReady() }
        }
    }

    // Animates from 0 to 1 over 250 ms once isReady turns true; at alpha 0 the WebView is already
    // laid out and loading but cannot be seen.
    val contentAlpha by animateFloatAsState(
        targetValue = if (isReady.value) 1f else 0f,
        animationSpec = tween(durationMillis = 250),
        label = "webview_alpha"
    )

    // Built once per entry into composition and starts loading at once; the same instance goes to
    // AndroidView and is destroyed on dispose, so recomposition does not recreate it.
    val webView = remember {
        WebView(context).apply {
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                // Lets media such as the camera video play without a tap.
                mediaPlaybackRequiresUserGesture = false
                allowFileAccess = true
                javaScriptCanOpenWindowsAutomatically = true
                loadWithOverviewMode = true
                useWideViewPort = true
            }

            setBackgroundColor(Color.BLACK)
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false

            // Registered as sdkBridge, the name the injected script looks up as window.sdkBridge;
            // events other than the two readiness names are ignored.
            addJavascriptInterface(SdkBridgeInterface { event ->
                if (event == "ready" || event == "cameraReady") {
                    if (SdkLogger.isEnabled) Log.i("DiditSDK", "[ActiveLivenessWebView] JS bridge signaled: $event")
                    handler.post { signalReady() }
                }
            }, "sdkBridge")

            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    val requestUrl = request.url
                    if (requestUrl.path?.contains("/sdk-result") == true) {
                        if (!hasHandledResult.value) {
                            hasHandledResult.value = true
                            handleSdkResult(requestUrl, onComplete, onError)
                        }
                        return true
                    }
                    // Returning false lets the WebView load every other URL itself.
                    return false
                }

                override fun onPageFinished(view: WebView, url: String?) {
                    super.onPageFinished(view, url)
                    // Runs after each page finish, so each new document in the flow gets its own
                    // camera check.
                    injectCameraDetectionScript(view)
                }

                override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                    // Failures of subresources such as images are ignored; only a failed page load
                    // ends the flow.
                    if (request.isForMainFrame) {
                        val description = error.description?.toString()
                        if (SdkLogger.isEnabled) Log.e("DiditSDK", "[ActiveLivenessWebView] Navigation error: ${description ?: "unknown"}")
                        // Reveals the view even on failure and marks it ready, so the timer does
                        // nothing later.
                        handler.post { signalReady() }
                        if (!hasHandledResult.value) {
                            hasHandledResult.value = true
                            handler.post { onError("network_error", description) }
                        }
                    }
                }
            }

            webChromeClient = object : WebChromeClient() {
                override fun onPermissionRequest(request: PermissionRequest) {
                    // Compares against the origin of the url parameter, not the current page, so
                    // if the flow moves to another origin its requests are denied.
                    if (!isSameOrigin(request.origin, Uri.parse(url))) {
                        if (SdkLogger.isEnabled) Log.w("DiditSDK", "[ActiveLivenessWebView] Denying permission for origin: ${request.origin}")
                        request.deny()
                        return
                    }
                    if (SdkLogger.isEnabled) Log.i("DiditSDK", "[ActiveLivenessWebView] Auto-granting permission: ${request.resources.joinToString()}")
                    // Grants every resource asked for, such as video capture, with no prompt at
                    // this level.
                    request.grant(request.resources)
                }
            }

            if (SdkLogger.isEnabled) Log.i("DiditSDK", "[ActiveLivenessWebView] Loading URL: $url")
            loadUrl(url)
        }
    }

    AndroidView(
        factory = { webView },
        modifier = Modifier
            .fillMaxSize()
            .alpha(contentAlpha)
    )

    // Destroys the WebView when the composable leaves composition; the instance must not be used
    // after that.
    DisposableEffect(Unit) { onDispose { webView.destroy() } }
}

/**
 * Returns true when both URIs share scheme, host and port.
 */
private fun isSameOrigin(a: Uri?, b: Uri?): Boolean {
    // A missing origin, scheme or host makes the result false, so a request without an origin is
    // denied.
    if (a == null || b == null) return false
    val schemeA = a.scheme?.lowercase() ?: return false
    val schemeB = b.scheme?.lowercase() ?: return false
    val hostA = a.host?.lowercase() ?: return false
    val hostB = b.host?.lowercase() ?: return false
    fun portOf(u: Uri, scheme: String): Int =
        if (u.port != -1) u.port else when (scheme) { "https" -> 443; "http" -> 80; else -> -1 }
    return schemeA == schemeB && hostA == hostB && portOf(a, schemeA) == portOf(b, schemeB)
}

/**
 * Reads status, code and message from the result URL and reports success or failure.
 */
private fun handleSdkResult(
    url: Uri,
    onComplete: () -> Unit,
    onError: (errorCode: String?, message: String?) -> Unit
) {
    val status = url.getQueryParameter("status")
    val code = url.getQueryParameter("code")
    // getQueryParameter returns the value already decoded.
    val message = url.getQueryParameter("message")
    if (SdkLogger.isEnabled) Log.i("DiditSDK", "[ActiveLivenessWebView] SDK result: status=$status, code=$code")
    // Any status other than exactly "success", including a missing one, counts as failure.
    if (status == "success") {
        onComplete()
    } else {
        // Example: ?status=failed&message=Timed%20out with no code gives onError("unknown", "Timed
        // out").
        onError(code ?: "unknown", message)
    }
}

/**
 * Injects a script that posts "cameraReady" through the JS bridge once a playing video element appears.
 */
private fun injectCameraDetectionScript(view: WebView) {
    // Checks for a video with readyState of at least 2 at once, then on each DOM change and every
    // 200 ms, and stops after five seconds; the null callback discards the script's return value.
    view.evaluateJavascript(
        "(function() {\n    var checkCamera = function() {\n        var video = document.querySelector('video');\n        if (video && video.readyState >= 2) {\n            if (window.sdkBridge) {\n                window.sdkBridge.postMessage(JSON.stringify({event: 'cameraReady'}));\n            }\n            return true;\n        }\n        return false;\n    };\n    if (checkCamera()) return;\n    var observer = new MutationObserver(function(mutations) {\n        if (checkCamera()) { observer.disconnect(); }\n    });\n    if (document.body) {\n        observer.observe(document.body, { childList: true, subtree: true });\n    }\n    var interval = setInterval(function() {\n        if (checkCamera()) { clearInterval(interval); observer.disconnect(); }\n    }, 200);\n    setTimeout(function() { clearInterval(interval); observer.disconnect(); }, 5000);\n})();",
        null
    )
}
