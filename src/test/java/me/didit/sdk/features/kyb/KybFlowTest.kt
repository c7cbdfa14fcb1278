/*
 * Drives the KYB steps end to end through DiditSdk.startVerification and VerificationActivity. The
 * session holds registry, key people, documents, company AML and AML steps. The test answers each
 * screen through the Compose test rule and the Robolectric shadows. At the end it checks that the
 * backend reached the AML step. Every move waits for text from the next screen, so a screen that
 * never appears fails the test after five seconds.
 */
package me.didit.sdk.features.kyb

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import me.didit.sdk.Configuration
import me.didit.sdk.DiditSdk
import me.didit.sdk.VerificationActivity
import me.didit.stub.BackendStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class KybFlowTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The settings prefill the company and key people, so the test can check that the forms show
     * backend data; registration number and legal address are left for the user to type.
     */
    private val backend = BackendStandIn(
        """{"session_id":"s-1","session_token":"t-1","final_status":"Approved","steps":[
        {"step":"KYB_REGISTRY","settings":{"company":{"company_name":"Acme GmbH","country_code":"DE","incorporation_date":"2020-01-31"}}},
        {"step":"KYB_KEY_PEOPLE","settings":{"key_people":[{"name":"Ada Lovelace","email":"ada@acme.de"}]}},
        {"step":"KYB_DOCUMENTS"},{"step":"KYB_COMPANY_AML","settings":{"company_aml_status":"Clear"}},{"step":"AML"}]}""",
    ).start()

    @After
    fun stop() = backend.stop()

    /**
     * Polls the semantics tree for up to five seconds; unlike onNodeWithText it does not fail when
     * several nodes match.
     */
    private fun await(text: String) = compose.waitUntil(5_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Finds the editable node whose text or label matches, so a field is addressed by its label.
     */
    private fun type(field: String, text: String) = compose.onNode(hasSetTextAction() and hasText(field)).performTextInput(text)

    /**
     * Presses Continue and waits for a text that only the expected next screen shows.
     */
    private fun next(title: String) {
        compose.onNodeWithText("Continue").performClick()
        await(title)
    }

    @Test
    fun theKybStepsRunFromTheCompanyFormToTheNextStep() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        DiditSdk.startVerification(app, backend.sessionId, backend.sessionToken, Configuration()) {}
        // The SDK asked the app to start the activity; the shadow returns that intent, so the
        // scenario launches exactly what the SDK built.
        ActivityScenario.launch<VerificationActivity>(shadowOf(app).nextStartedActivity).use { scenario ->
            await("Start")
            compose.onNodeWithText("Start").performClick()
            await("Continue")
            // Continue on the step's intro opens the company form, whose required name label ends
            // with an asterisk.
            next("COMPANY NAME *")
            compose.onNodeWithText("Acme GmbH").assertExists()
            type("Registration number", "HRB 12345")
            // The form does not go on while the legal address is empty, so the next text expected
            // is that error.
            next("Legal address is required")
            type("Legal address", "Hauptstrasse 1, Berlin")
            next("Key people")
            compose.onNodeWithText("Ada Lovelace · ada@acme.de").assertExists()
            next("Company documents")
            // Continue stays disabled until a document has been added.
            compose.onNodeWithText("Continue").assertIsNotEnabled()
            compose.onNodeWithText("Add file").performClick()
            val file = File(app.cacheDir, "register-extract.pdf").apply { writeText("%PDF-1.4 extract") }
            scenario.onActivity {
                // Add file must have started a GET_CONTENT picker; the test answers it with a
                // cache file as if the user had picked it.
                val picker = shadowOf(it).nextStartedActivityForResult.intent
                assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
                shadowOf(it).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            }
            await("register-extract.pdf")
            // The backend takes the documents but its answer is lost: the flow goes on from the step it is at.
            backend.loseNextAnswers = 1
            // Despite the lost answer, the flow reaches the company AML screen with the status
            // taken from the settings.
            next("Status: Clear")
            next("Background checks")
        }
        // The backend itself is now on the AML step, not only the screen.
        assertEquals("AML", backend.currentStep)
    }
}
