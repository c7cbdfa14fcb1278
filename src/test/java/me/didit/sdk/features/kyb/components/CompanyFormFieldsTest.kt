/*
 * Tests CompanyFormFields as a controlled composable. The test keeps the CompanyFormState in
 * snapshot state, passes it in and replaces it from onStateChange, so each assertion reads the
 * state the component asked for. Errors come in as a map keyed by field name and are shown as
 * text.
 */
package me.didit.sdk.features.kyb.components

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CompanyFormFieldsTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun typingUpdatesTheStateAndErrorsAreShown() {
        // Snapshot state, so the content recomposes with each state the component reports.
        var state by mutableStateOf(CompanyFormState())
        rule.setContent {
            CompanyFormFields(state = state, onStateChange = { state = it }, errors = mapOf("legalAddress" to "Address needed"))
        }
        // The first editable field in the form is the company name.
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput("Acme")
        // runOnIdle lets the input and the callback settle before the state is read.
        rule.runOnIdle { assertEquals("Acme", state.companyName) }
        rule.onNodeWithText("Address needed").assertExists()
    }

    @Test
    fun theDatePickerSetsTheIncorporationDate() {
        var state by mutableStateOf(CompanyFormState(countryCode = "DE", incorporationDate = "2020-01-31"))
        rule.setContent {
            // Wrapped in a scrolling column so that performScrollTo can reach the date field
            // further down the form.
            Column(Modifier.verticalScroll(rememberScrollState())) { CompanyFormFields(state = state, onStateChange = { state = it }, errors = emptyMap()) }
        }
        // The date field shows the stored ISO date; clicking it opens the picker.
        rule.onNodeWithText("2020-01-31").performScrollTo().performClick()
        // Day cells are matched by substring, since their text holds more than the date.
        rule.onNodeWithText("January 15, 2020", substring = true).performClick()
        rule.onNodeWithText("Select").performClick()
        // The picked day is written back in yyyy-MM-dd form.
        rule.runOnIdle { assertEquals("2020-01-15", state.incorporationDate) }
    }
}
