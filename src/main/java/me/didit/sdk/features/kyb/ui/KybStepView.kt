/*
 * Renders the KYB part of the flow as one screen that switches on the coordinator's step flow and
 * draws the page for that step. Every page goes through KybPage, which puts a title and scrolling
 * content above the coordinator's last error and a Continue button. The pages keep their draft
 * input in remembered Compose state. They hand it to the coordinator only when Continue is
 * pressed, inside a coroutine from the screen's shared scope: the company form after local
 * validation, the key people list, or the picked document URIs. The company screening page only
 * shows a status and submits.
 */
package me.didit.sdk.features.kyb.ui

import android.net.Uri
import android.util.Patterns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.didit.sdk.R
import me.didit.sdk.core.network.displayName
import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.features.kyb.components.CompanyFormFields
import me.didit.sdk.features.kyb.components.firstErrorField
import me.didit.sdk.features.kyb.components.validateCompanyData
import me.didit.sdk.models.session.KeyPerson
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/** The KYB step the coordinator holds: company form, key people, documents or the company's screening. */
@Composable
fun KybStepView(coordinator: KybCoordinator, totalSteps: Int, currentIndex: Int, onDismiss: (() -> Unit)?) {
    // Collected as state, so a new step on the coordinator recomposes this view and swaps the page
    // below the header.
    val step by coordinator.step.collectAsState()
    // One scope for all pages, tied to this composable; a submit still running is cancelled if the
    // view leaves the composition.
    val scope = rememberCoroutineScope()
    ScreenContainer {
        Column(Modifier.fillMaxSize()) {
            // The header counts from one, so a currentIndex of 0 shows as step 1 of totalSteps.
            FeatureStepsHeader(currentStep = currentIndex + 1, totalSteps = totalSteps, onClose = onDismiss)
            // Any step that is not one of the four KYB steps draws only the header.
            when (step) {
                SessionCurrentStep.KYB_REGISTRY -> CompanyStep(coordinator, scope)
                SessionCurrentStep.KYB_KEY_PEOPLE -> KeyPeopleStep(coordinator, scope)
                SessionCurrentStep.KYB_DOCUMENTS -> DocumentsStep(coordinator, scope)
                // The screening page takes no input and Continue only calls submit. The status
                // comes from the step data and falls back to the localized pending text when the
                // backend sent none.
                SessionCurrentStep.KYB_COMPANY_AML -> KybPage(coordinator, R.string.kyb_aml_title, onContinue = { scope.launch { coordinator.submit() } }) {
                    val status = coordinator.stepData?.companyAmlStatus ?: stringResource(R.string.kyb_aml_pending)
                    Text(stringResource(R.string.kyb_aml_status, status), style = DiditTypography.body, color = ThemeManager.primary)
                }
                else -> Unit
            }
        }
    }
}

/**
 * Edits a local copy of the coordinator's company, seeded once on first composition. Typing does
 * not touch the coordinator; only a form that passes validation is sent.
 */
@Composable
private fun ColumnScope.CompanyStep(coordinator: KybCoordinator, scope: CoroutineScope) {
    // Resources are captured here because the onContinue lambda is not composable and cannot call
    // stringResource, yet validation needs the required-field and invalid-email messages.
    val resources = LocalContext.current.resources
    val scroll = rememberScrollState()
    // Passed to CompanyFormFields as fieldPositions and read by field key after a failed
    // validation. It is a plain remembered map, so writing to it causes no recomposition.
    val positions = remember { mutableMapOf<String, Int>() }
    var form by remember { mutableStateOf(coordinator.company) }
    // Maps field key to message. Each Continue replaces it as a whole, and onClearError removes
    // one key at a time.
    var errors by remember { mutableStateOf(emptyMap<String, String>()) }
    // On Continue the errors are recomputed from the current form. If firstErrorField finds none,
    // the form goes to selectCompany. Otherwise the page scrolls to the offset stored for that
    // field, or to the top when no offset was recorded for it.
    KybPage(coordinator, R.string.kyb_registry_title, scroll, onContinue = {
        errors = validateCompanyData(form, { resources.getString(R.string.kyb_error_required, it) }, resources.getString(R.string.kyb_error_invalid_email))
        val first = firstErrorField(errors)
        scope.launch { if (first == null) coordinator.selectCompany(form) else scroll.animateScrollTo(positions[first] ?: 0) }
    }) {
        CompanyFormFields(state = form, onStateChange = { form = it }, errors = errors, onClearError = { errors = errors - it }, fieldPositions = positions)
    }
}

@Composable
private fun ColumnScope.KeyPeopleStep(coordinator: KybCoordinator, scope: CoroutineScope) {
    // remember keeps the initial list for the life of this page, so later changes to stepData do
    // not reload it. toMutableStateList makes each append recompose the list shown above the
    // fields.
    val people = remember { coordinator.stepData?.keyPeople.orEmpty().toMutableStateList() }
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    // Continue is enabled even with an empty list, and it sends a copy of the list as it stands
    // when pressed.
    KybPage(coordinator, R.string.kyb_key_people_title, onContinue = { scope.launch { coordinator.submitKeyPeople(people.toList()) } }) {
        people.forEach { Text("${it.name} · ${it.email}", style = DiditTypography.body, color = ThemeManager.primary) }
        OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.kyb_person_name)) }, singleLine = true)
        OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.kyb_person_email)) }, singleLine = true)
        val canAdd = name.isNotBlank() && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()
        // After an append both fields are cleared, so Add is disabled until a new valid pair is
        // typed.
        TextButton(onClick = { people += KeyPerson(name.trim(), email.trim()); name = ""; email = "" }, enabled = canAdd) {
            Text(stringResource(R.string.kyb_person_add))
        }
    }
}

/**
 * Collects files from the system picker and shows their names; Continue uploads them all through
 * the coordinator.
 */
@Composable
private fun ColumnScope.DocumentsStep(coordinator: KybCoordinator, scope: CoroutineScope) {
    val context = LocalContext.current
    // Each picked file with its name, looked up once when it is picked.
    val files = remember { mutableStateListOf<Pair<Uri, String>>() }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) files += uri to context.displayName(uri) }
    // Continue is enabled only once at least one file has been picked. Only the URIs are sent; the
    // names are for display.
    KybPage(coordinator, R.string.kyb_documents_title, canContinue = files.isNotEmpty(), onContinue = { scope.launch { coordinator.uploadDocuments(context, files.map { it.first }) } }) {
        files.forEach { Text(it.second, style = DiditTypography.body, color = ThemeManager.primary) }
        TextButton(onClick = { picker.launch("*/*") }) { Text(stringResource(R.string.kyb_documents_add)) }
    }
}

/** A KYB step's page: title and content scrolling above the answer's error and Continue. */
@Composable
private fun ColumnScope.KybPage(
    coordinator: KybCoordinator,
    title: Int,
    scroll: ScrollState = rememberScrollState(),
    canContinue: Boolean = true,
    onContinue: () -> Unit,
    content: @Composable () -> Unit,
) {
    // While the coordinator reports busy, Continue is disabled, so a second tap cannot start
    // another submit while one is running.
    val busy by coordinator.busy.collectAsState()
    val error by coordinator.error.collectAsState()
    // weight(1f) gives the scrolling column all the height the header, error text and button
    // leave, which keeps Continue pinned at the bottom.
    Column(
        Modifier.weight(1f).verticalScroll(scroll).padding(horizontal = DiditDimensions.spacingLG),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
    ) {
        Text(stringResource(title), style = DiditTypography.title, color = ThemeManager.primary)
        content()
    }
    // Shown only while the coordinator holds an error, with the error text formatted into the
    // not-sent message.
    error?.let {
        Text(
            stringResource(R.string.kyb_error_not_sent, it),
            color = Color(0xFFEF4444),
            style = DiditTypography.caption,
            modifier = Modifier.padding(horizontal = DiditDimensions.spacingLG),
        )
    }
    // The button needs both the page's canContinue and an idle coordinator.
    PrimaryButton(stringResource(R.string.common_continue), onContinue, Modifier.fillMaxWidth().padding(DiditDimensions.spacingLG), enabled = canContinue && !busy)
}
