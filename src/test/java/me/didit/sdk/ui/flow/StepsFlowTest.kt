/*
 * Runs single verification steps through DiditSdk.startVerification and VerificationActivity, each
 * against a fresh backend whose session lists the steps under test followed by AML. open builds
 * that backend, starts the flow and passes the intro screens. The UI helpers then wait for text
 * before acting, and pick answers the file picker through Robolectric's shadow. Reaching the AML
 * transition proves the session moved past the steps, while the backend's counters simulate failed
 * requests and lost answers.
 */
package me.didit.sdk.ui.flow

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import me.didit.sdk.Configuration
import me.didit.sdk.DiditSdk
import me.didit.sdk.VerificationActivity
import me.didit.sdk.VerificationResult
import me.didit.stub.BackendStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO

/** The email, phone, questionnaire, proof-of-address, NFC and document AI steps, through the SDK's start. */
@RunWith(RobolectricTestRunner::class)
class StepsFlowTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var backend: BackendStandIn
    /**
     * Set by the SDK's completion callback; it stays null while the flow is running.
     */
    private var result: VerificationResult? = null
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun stop() = backend.stop()

    /** Starts a session of [steps] then AML, and continues into its first step. */
    private fun open(steps: String): ActivityScenario<VerificationActivity> {
        // AML is always appended, so every session has a step after those under test whose
        // transition screen marks progress.
        backend = BackendStandIn(
            """{"session_id":"s-1","session_token":"t-1","final_status":"Approved","steps":[$steps,{"step":"AML"}]}""",
        ).start()
        DiditSdk.startVerification(app, backend.sessionId, backend.sessionToken, Configuration()) { result = it }
        val scenario = ActivityScenario.launch<VerificationActivity>(shadowOf(app).nextStartedActivity)
        // Start on the intro, then Continue on the first step's transition screen.
        click("Start")
        click("Continue")
        return scenario
    }

    private fun await(text: String) = compose.waitUntil(5_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Waits for the text first, so the click never lands before the screen shows it.
     */
    private fun click(text: String) = await(text).also { compose.onNodeWithText(text).performClick() }

    /**
     * For buttons that appear disabled and are enabled once their input is valid.
     */
    private fun awaitEnabled(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }

    private fun type(label: String, text: String) = await(label).also { compose.onNodeWithText(label).performTextInput(text) }

    /** Answers the system picker that the step opened, for images and PDFs, with a file named [name] holding [bytes]. */
    private fun pick(scenario: ActivityScenario<VerificationActivity>, name: String, bytes: ByteArray) {
        val file = File(app.cacheDir, name).apply { writeBytes(bytes) }
        scenario.onActivity {
            val request = shadowOf(it).nextStartedActivityForResult.intent
            // The step must ask the picker for images and PDFs only.
            assertEquals(listOf("image/*", "application/pdf"), request.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)?.toList())
            shadowOf(it).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }

    private val pdf = "%PDF-1.4\n%%EOF\n".toByteArray()

    /**
     * An 8 by 8 PNG encoded through ImageIO, so the file is a decodable image.
     */
    private fun png() = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

    /** The session moved past the step: the next feature's transition shows. */
    private fun awaitNextStep() = await("Background checks")

    @Test
    fun emailIsVerifiedAfterAWrongCodeAndANewCode() {
        open("""{"step":"EMAIL"},{"step":"EMAIL_VERIFICATION"}""").use {
            type("Email address", "ada@example.com")
            click("Send code")
            await("Verification code")
            // The backend keeps the last code sent to each address; holding on to the first shows
            // when a new one has been issued.
            val first = backend.stepEndpoints.codes.getValue("ada@example.com")
            // A code the backend did not issue.
            type("Verification code", "000000x")
            click("Verify")
            await("The code is wrong.")
            click("Send a new code")
            // Waits until the resend has replaced the stored code.
            compose.waitUntil(5_000) { backend.stepEndpoints.codes["ada@example.com"] != first }
            type("Verification code", backend.stepEndpoints.codes.getValue("ada@example.com"))
            // Verify is enabled only once the new code is in the field.
            awaitEnabled("Verify")
            click("Verify")
            awaitNextStep()
        }
    }

    @Test
    fun phoneNumberIsSentWithTheCallingCodeAndVerified() {
        open("""{"step":"PHONE"}""").use {
            type("Phone number", "202 555 0123")
            click("Send code")
            await("Verification code")
            // The code is stored under the number in international form: +1 followed by the
            // digits, with the spaces removed.
            type("Verification code", backend.stepEndpoints.codes.getValue("+12025550123"))
            click("Verify")
            awaitNextStep()
        }
    }

    @Test
    fun aBackendThatCantBeReachedEndsTheFlow() {
        open("""{"step":"EMAIL"}""").use {
            type("Email address", "ada@example.com")
            // Only the send-code request fails.
            backend.failNextRequests = 1
            click("Send code")
            compose.waitUntil(5_000) { result != null }
        }
        // An unreachable backend ends the flow as Cancelled for the host.
        assertEquals(VerificationResult.Cancelled, result)
    }

    @Test
    fun questionnaireWithARequiredAnswerMissingIsRefusedThenSubmitted() {
        val questions = """[{"id":"job","text":"Your job","required":true},{"id":"income","text":"Your income"}]"""
        open("""{"step":"QUESTIONNAIRE","settings":{"questionnaire":{"questionnaire_id":"q-1","questions":$questions}}}""").use {
            // Only the optional question is answered.
            type("Your income", "Enough")
            click("Submit")
            // Submit is refused, and the message names the missing required question.
            await("Please answer: Your job")
            // A required question's label carries an asterisk.
            type("Your job *", "Engineer")
            click("Submit")
            awaitNextStep()
        }
    }

    @Test
    fun aFeatureThatComesTwiceIsCountedAndSkippedWhereItStands() {
        val questionnaire = """{"questionnaire_id":"q-1","questions":[{"id":"job","text":"Your job"}]}"""
        // A questionnaire, NFC, a second questionnaire without settings, then AML: four steps in
        // all.
        open("""{"step":"QUESTIONNAIRE","settings":{"questionnaire":$questionnaire}},{"step":"NFC"},{"step":"QUESTIONNAIRE"}""").use {
            type("Your job", "Engineer")
            click("Submit")
            // Continue on the NFC transition, then skip NFC.
            click("Continue")
            click("Skip this step")
            // The repeated feature is numbered in its title and counted as the third of four
            // steps.
            await("Questionnaire (2)")
            compose.onNodeWithText("Step 3 of 4").assertExists()
            // The second questionnaire asks nothing: it is skipped to the step after it, not to the one after the first.
            click("Continue")
            awaitNextStep()
        }
    }

    @Test
    fun aQuestionnaireWithoutQuestionsIsSkipped() {
        // With no questions, the flow reaches AML without any input.
        open("""{"step":"QUESTIONNAIRE"}""").use { awaitNextStep() }
    }

    @Test
    fun proofOfAddressIsUploadedFromThePickerAfterARefusedFileAndFailedUploads() {
        open("""{"step":"PROOF_OF_ADDRESS"}""").use {
            click("Choose a file")
            // A text file is refused with a generic error.
            pick(it, "bill.txt", "bill".toByteArray())
            await("Something went wrong. Please try again.")
            // The backend is down before it takes the file: the step shows again, ready for a retry.
            backend.failNextRequests = 1
            click("Choose a file")
            pick(it, "bill.pdf", pdf)
            // The counter falls back to zero once the failing request has been used.
            compose.waitUntil(5_000) { backend.failNextRequests == 0 }
            awaitEnabled("Choose a file")
            // The failed upload left the backend on the same step.
            assertEquals("PROOF_OF_ADDRESS", backend.currentStep)
            // The backend takes the retry but its answer is lost: the flow goes on from the step it is at.
            backend.loseNextAnswers = 1
            click("Choose a file")
            pick(it, "bill.pdf", pdf)
            awaitNextStep()
        }
    }

    @Test
    fun nfcIsSkippedAtTheBackend() {
        open("""{"step":"NFC"}""").use {
            click("Skip this step")
            awaitNextStep()
        }
    }

    @Test
    fun documentAiUploadsEachDocumentTheSessionAsksFor() {
        val documents = """[{"id":"d1","name":"Bank statement"},{"id":"d2","name":"Payslip"}]"""
        open("""{"step":"DOCUMENT_AI","settings":{"document_ai_documents":$documents}}""").use {
            await("Payslip")
            // Two documents give two Choose a file buttons; the first belongs to the first
            // document.
            compose.onAllNodesWithText("Choose a file")[0].performClick()
            pick(it, "statement.png", png())
            // After the first upload only one Choose a file remains, so a plain text match finds
            // it.
            await("Uploaded")
            // The answer for the last document is lost, and the flow must still move on.
            backend.loseNextAnswers = 1
            click("Choose a file")
            pick(it, "payslip.pdf", pdf)
            awaitNextStep()
        }
    }
}
