/*
 * Tests the whole flow as a host app sees it. DiditSdk.startVerification starts
 * VerificationActivity, the test launches the intent that was started, and the callback's result
 * is checked once the flow ends. A session with only AML covers the path from start to done. Other
 * tests replace the backend with a finished session, make requests fail, or press back.
 */
package me.didit.sdk.ui.flow

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import me.didit.sdk.Configuration
import me.didit.sdk.DiditSdk
import me.didit.sdk.VerificationActivity
import me.didit.sdk.VerificationResult
import me.didit.sdk.models.SessionStatus
import me.didit.stub.BackendStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VerificationFlowTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A var, so a test can stop it and start another with a different session before launching.
     */
    private var backend = BackendStandIn(
        """{"session_id":"s-1","session_token":"t-1","final_status":"Approved","steps":[{"step":"AML"}]}""",
    ).start()
    private var result: VerificationResult? = null

    @After
    fun stop() = backend.stop()

    /** Starts the flow as a host does, and opens the activity it asked for. */
    private fun launch(): ActivityScenario<VerificationActivity> {
        val app = ApplicationProvider.getApplicationContext<Application>()
        DiditSdk.startVerification(app, backend.sessionId, backend.sessionToken, Configuration()) { result = it }
        // Launches the exact intent the SDK started, so whatever it put in the intent reaches the
        // activity.
        return ActivityScenario.launch(shadowOf(app).nextStartedActivity)
    }

    private fun await(text: String) = compose.waitUntil(5_000) {
        compose.onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun walksFromStartToTheEndAndHandsTheOutcomeBack() {
        launch().use {
            // The intro lists the session's steps, numbered.
            await("1. Background checks")
            compose.onNodeWithText("Start").performClick()
            await("Continue")
            compose.onNodeWithText("Background checks").assertExists()
            compose.onNodeWithText("Continue").performClick()
            await("Done")
            // The session is set up with an approved final status, yet the done screen shows In
            // Progress.
            compose.onNodeWithText("Status: In Progress").assertExists()
            compose.onNodeWithText("Done").performClick()
            compose.waitUntil(5_000) { result != null }
        }
        // Completed carries the same status the done screen showed.
        assertEquals(VerificationResult.Completed(SessionStatus.IN_PROGRESS), result)
    }

    @Test
    fun aSessionFinishedWhenOpenedShowsTheDoneScreenInItsMode() {
        // Stopped first, so the replacement backend does not run alongside it.
        backend.stop()
        backend = BackendStandIn(
            """{"session_id":"s-1","session_token":"t-1","final_status":"Declined","settings":{"completion_display_mode":"MESSAGE"},"steps":[]}""",
        ).start()
        launch().use {
            await("Start")
            compose.onNodeWithText("Start").performClick()
            // With MESSAGE mode and no steps, Start leads straight to the thank-you message.
            await("Thank you. Your information has been sent.")
        }
    }

    @Test
    fun aFailingBackendShowsTheErrorScreenWhoseRetryRecovers() {
        // The first two requests fail, so Start ends on the error screen; the requests made by Try
        // again succeed.
        backend.failNextRequests = 2
        launch().use {
            await("Start")
            compose.onNodeWithText("Start").performClick()
            await("Something went wrong")
            compose.onNodeWithText("Try again").performClick()
            await("Continue")
            // After recovery the error screen, with its Close button, is gone.
            compose.onNodeWithText("Close").assertDoesNotExist()
        }
    }

    @Test
    fun backLeavesTheFlowAndTheHostHearsItWasCancelled() {
        launch().use { scenario ->
            await("Start")
            // System back on the first screen.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.waitUntil(5_000) { result != null }
        }
        // Leaving by back reports Cancelled to the host's callback.
        assertEquals(VerificationResult.Cancelled, result)
    }
}
