/*
 * Checks which country and document DocumentSelectionScreen shows, based on the session settings.
 * show parses a current-step response with ApiClient.gson, stores it on DiditSdk, and composes the
 * screen with a new coordinator. With several countries, country_expected picks the one shown. A
 * single country is preselected, so the front capture button is enabled. An empty map shows the
 * configuration error and no capture button.
 */
package me.didit.sdk.features.document.ui

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.network.ApiClient
import me.didit.sdk.features.document.DocumentCoordinator
import me.didit.sdk.models.session.SessionStepData
import me.didit.sdk.models.session.SessionStepResponse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DocumentSelectionScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private fun show(session: String) {
        // current_step is fixed to OCR, and the test's settings are spliced into the same JSON
        // object.
        val raw = ApiClient.gson.fromJson("""{"current_step":"OCR",$session}""", SessionStepResponse::class.java)
        DiditSdk.updateSessionStepData(SessionStepData.from(raw))
        rule.setContent { DocumentSelectionScreen(DocumentCoordinator(), totalFeatures = 2, currentFeatureIndex = 0) }
    }

    @Test
    fun theSessionCountryIsSelectedFirst() {
        show(""""documents_allowed":{"DEU":["passport"],"ESP":["passport","identity_card"]},"country_expected":"ESP"""")
        rule.onNodeWithText("Spain").assertExists()
        // Only the selected country's name appears, not the other allowed country.
        rule.onNodeWithText("Germany").assertDoesNotExist()
        rule.onNodeWithText("Identity card").assertExists()
        // currentFeatureIndex 0 of totalFeatures 2 must show as step 1 of 2.
        rule.onNodeWithText("Step 1 of 2").assertExists()
    }

    @Test
    fun aSingleCountryIsSelected() {
        show(""""documents_allowed":{"FRA":["passport"]}""")
        rule.onNodeWithText("France").assertExists()
        rule.onNodeWithText("Take a photo of the front").assertIsEnabled()
    }

    @Test
    fun noCountriesShowTheConfigurationError() {
        show(""""documents_allowed":{}""")
        rule.onNodeWithText("Document verification is not set up for this session").assertExists()
        rule.onNodeWithText("Take a photo of the front").assertDoesNotExist()
    }
}
