package me.didit.sdk.features.kyb.components

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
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
        var state by mutableStateOf(CompanyFormState())
        rule.setContent {
            CompanyFormFields(state = state, onStateChange = { state = it }, errors = mapOf("legalAddress" to "Address needed"))
        }
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput("Acme")
        rule.runOnIdle { assertEquals("Acme", state.companyName) }
        rule.onNodeWithText("Address needed").assertExists()
    }
}
