/*
 * Runs the face step through VerificationActivity against a BackendStandIn session with FACE, then
 * AML. launch starts the backend with the given FACE settings, grants the camera, writes a 64x48
 * picture, starts verification, presses Start and Continue, and runs the test body inside the
 * scenario, closing it afterwards. The passive tests take a photo and check the retry after a
 * server error and a lost answer. The active tests fetch the page the WebView loaded and pass its
 * result redirect to the WebViewClient to finish with success or failure.
 */
package me.didit.sdk.features.face

import android.Manifest
import android.app.Application
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.test.StandardTestDispatcher
import me.didit.sdk.Configuration
import me.didit.sdk.DiditSdk
import me.didit.sdk.VerificationActivity
import me.didit.stub.BackendStandIn
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class FaceStepTest {
    // Effects run on the test thread: with the rule's default unconfined dispatcher, a flow that the
    // camera's thread sets would recompose and lay out the screen on that thread.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())
    /**
     * Set in launch; every test here goes through launch, so stop always finds it set.
     */
    private lateinit var backend: BackendStandIn

    @After
    fun stop() = backend.stop()

    /** Starts the flow of a FACE step with [settings], then AML, and presses Start and Continue. */
    private fun launch(settings: String, test: (ActivityScenario<VerificationActivity>) -> Unit) {
        backend = BackendStandIn(
            """{"session_id":"s-1","session_token":"t-1","final_status":"Approved","steps":[{"step":"FACE","settings":$settings},{"step":"AML"}]}""",
        ).start()
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Granted before the activity starts, so the face camera opens without a permission
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val image = File.createTempFile("face", ".png").apply { deleteOnExit() }
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", image)
        System.setProperty("didit.camera.image", image.path)
        DiditSdk.startVerification(app, backend.sessionId, backend.sessionToken, Configuration()) {}
        ActivityScenario.launch<VerificationActivity>(shadowOf(app).nextStartedActivity).use {
            await("Start")
            compose.onNodeWithText("Start").performClick()
            await("Continue")
            compose.onNodeWithText("Continue").performClick()
            test(it)
        }
    }

    /**
     * Waits up to 15 s, longer than the document tests, for a node with the text.
     */
    private fun await(text: String) = compose.waitUntil(15_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun passiveCaptureUploadsRetriesAfterAnErrorAndMovesOn() = launch("{}") {
        val analyze = backend.handlers.getValue("/v1/face/analyze/")
        var failures = 1
        // The first analyze call gets a 500 with code server_error, and each later call is
        // delegated to the original handler.
        backend.handlers["/v1/face/analyze/"] = { if (failures-- > 0) BackendStandIn.json(500, mapOf("code" to "server_error")) else analyze(it) }
        await("Take photo")
        compose.onNodeWithText("Take photo").performClick()
        await("We could not check your photo")
        // The server's error code is shown on screen as text.
        compose.onNodeWithText("server_error").assertExists()
        compose.onNodeWithText("Try again").performClick()
        // The recorder starts a second after the camera restarts.
        val restarted = System.currentTimeMillis()
        // Waiting two seconds leaves a margin past that one-second start, so the second capture
        // has video.
        compose.waitUntil(5_000) { System.currentTimeMillis() - restarted > 2_000 }
        compose.onNodeWithText("Take photo").performClick()
        await("Photo accepted")
        compose.onNodeWithText("Continue").performClick()
        await("Background checks")
        assertEquals("AML", backend.currentStep)
    }

    @Test
    fun aFaceUploadWhoseAnswerIsLostMovesToTheNextStep() = launch("{}") {
        await("Take photo")
        // The upload's answer is dropped, yet the flow must still reach the AML screen.
        backend.loseNextAnswers = 1
        compose.onNodeWithText("Take photo").performClick()
        await("Background checks")
        assertEquals("AML", backend.currentStep)
    }

    /** Loads the page the WebView was given from the stand-in and hands its result redirect to the WebViewClient. */
    private fun finishActiveLiveness(scenario: ActivityScenario<VerificationActivity>) {
        compose.waitUntil(5_000) { webView(scenario) != null }
        // The shadow only records the loaded URL and runs no page, so the test fetches the page
        // itself.
        val pageUrl = shadowOf(webView(scenario)).lastLoadedUrl.toHttpUrl()
        val page = OkHttpClient().newCall(Request.Builder().url(pageUrl).build()).execute().body!!.string()
        // Takes the argument of the page's location.replace call and resolves it against the page
        // URL, so a relative path becomes a full URL on the same host.
        val result = pageUrl.resolve(Regex("location.replace\\('(.*)'\\)").find(page)!!.groupValues[1]).toString()
        scenario.onActivity {
            val view = webView(scenario)!!
            // Runs on the activity's thread and calls shouldOverrideUrlLoading as the WebView
            // would when the page navigates.
            shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, request(result))
        }
    }

    private fun webView(scenario: ActivityScenario<VerificationActivity>): WebView? {
        // Depth-first search of the view tree from the decor view; it returns the first WebView
        // found, or null if there is none.
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull { find(it) }
        var found: WebView? = null
        scenario.onActivity { found = find(it.window.decorView) }
        return found
    }

    /**
     * A minimal request for a main-frame GET with no gesture and no headers; only its URL carries
     * the result.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun activeLivenessSuccessMovesToTheNextStep() = launch("""{"face_liveness_method":"ACTIVE"}""") {
        finishActiveLiveness(it)
        await("Background checks")
    }

    @Test
    fun activeLivenessFailureShowsTheErrorAndTryAgainReloadsThePage() = launch("""{"face_liveness_method":"ACTIVE","active_liveness_status":"declined"}""") {
        finishActiveLiveness(it)
        await("The liveness check did not succeed")
        compose.onNodeWithText("Try again").performClick()
        // Try again brings the WebView back and removes the error, while the backend stays at
        // FACE.
        compose.waitUntil(5_000) { webView(it) != null }
        compose.onNodeWithText("The liveness check did not succeed").assertDoesNotExist()
        assertEquals("FACE", backend.currentStep)
    }
}
