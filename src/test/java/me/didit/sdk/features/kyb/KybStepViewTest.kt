/*
 * Tests KybStepView on its own, backed by a KybCoordinator. The coordinator is started on one step
 * with session data fetched from the backend through the configured API service. It reports a move
 * to another step through onStepChanged, which the tests record in changedTo, and a failed
 * submission through its error flow. The tests check the order in which the registry form reports
 * errors, and the key people list, including a submission the backend failed that is sent again.
 */
package me.didit.sdk.features.kyb

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import me.didit.sdk.Configuration
import me.didit.sdk.DiditSdk
import me.didit.sdk.features.kyb.ui.KybStepView
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.models.session.SessionStepData
import me.didit.stub.BackendStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KybStepViewTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * The registry settings fill every field except the region and the legal address, and give a
     * malformed email, so validation has three errors to walk through one at a time.
     */
    private val backend = BackendStandIn(
        """{"session_id":"s-1","session_token":"t-1","final_status":"Approved","steps":[{"step":"KYB_REGISTRY","settings":{"company":
        {"company_name":"Acme Inc","registration_number":"C-1","country_code":"US","incorporation_date":"2020-01-31","email":"info(at)acme"}}},
        {"step":"KYB_KEY_PEOPLE"}]}""",
    ).start()
    private val coordinator = KybCoordinator()
    /**
     * Stays null until the coordinator announces a step change.
     */
    private var changedTo: SessionCurrentStep? = null

    @After
    fun stop() = backend.stop()

    private fun show(step: SessionCurrentStep) {
        DiditSdk.configure(rule.activity, backend.sessionId, backend.sessionToken, Configuration())
        // configure must run first so that getApiService returns a service; the step data is
        // fetched in English, and the coordinator is started before the view is shown.
        runBlocking { coordinator.start(step, SessionStepData.from(DiditSdk.getApiService()!!.getSessionStep("en").body()!!)) }
        // Set after start, so only step changes caused by the test's clicks are recorded.
        coordinator.onStepChanged = { changedTo = it }
        // Shown as the first of two steps, with no dismiss action.
        rule.setContent { KybStepView(coordinator, totalSteps = 2, currentIndex = 0, onDismiss = null) }
    }

    private fun field(text: String) = rule.onNode(hasSetTextAction() and hasText(text))

    @Test
    fun theFormScrollsToItsFirstErrorUntilRequiredFieldsUsRegionAndEmailAreRight() {
        show(SessionCurrentStep.KYB_REGISTRY)
        // The first Continue reports the missing US region before any other error.
        rule.onNodeWithText("Continue").performClick()
        rule.onNodeWithText("Region is required").assertIsDisplayed()
        rule.onNodeWithText("Select state").performClick()
        rule.onNodeWithText("Alaska").performClick()
        // Choosing a state closes the list, so the other states are no longer shown.
        rule.onNodeWithText("Alabama").assertDoesNotExist()
        rule.onNodeWithText("Region is required").assertDoesNotExist()
        rule.onNodeWithText("Continue").performClick()
        // With the region set, the next error shown is the legal address.
        rule.onNodeWithText("Legal address is required").assertIsDisplayed()
        field("Legal address").performTextInput("1 Main St, Austin")
        rule.onNodeWithText("Continue").performClick()
        rule.onNodeWithText("Enter a valid email address").assertIsDisplayed()
        // The malformed email is found by its current text and replaced as a whole.
        field("info(at)acme").performTextReplacement("info@acme.com")
        rule.onNodeWithText("Continue").performClick()
        // Submission runs asynchronously, so the test waits for the coordinator to announce the
        // key people step.
        rule.waitUntil(5_000) { changedTo != null }
        assertEquals(SessionCurrentStep.KYB_KEY_PEOPLE, changedTo)
    }

    @Test
    fun aKeyPersonIsAddedOnlyWithAValidEmailAndASubmissionTheBackendMissedCanBeSentAgain() {
        show(SessionCurrentStep.KYB_KEY_PEOPLE)
        field("Full name").performTextInput("Grace Hopper")
        field("Email").performTextInput("grace-at-navy")
        // Add person stays disabled while the email is invalid.
        rule.onNodeWithText("Add person").assertIsNotEnabled()
        field("grace-at-navy").performTextReplacement("grace@navy.mil")
        rule.onNodeWithText("Add person").performClick()
        rule.onNodeWithText("Grace Hopper · grace@navy.mil").assertExists()
        // The next request fails, so the submission is refused and the step must not change.
        backend.failNextRequests = 1
        rule.onNodeWithText("Continue").performClick()
        rule.waitUntil(5_000) { coordinator.error.value != null }
        // The message carries the backend's error code in parentheses.
        rule.onNodeWithText("The details were not accepted (service_unavailable). Check them and try again.").assertExists()
        assertEquals(null, changedTo)
        // A second Continue sends the same people again, and this time the coordinator moves on.
        rule.onNodeWithText("Continue").performClick()
        rule.waitUntil(5_000) { changedTo != null }
    }
}
