/*
 * Renders the document-selection step: the user picks one allowed country and one document type,
 * which are then handed to the coordinator. The main composable reads the session step data once
 * and works out the allowed countries. It also works out the documents enabled for whichever
 * country is selected, and preselects a country from the session, then geolocation, then the first
 * allowed entry. Each time the selected country changes, the first enabled document is chosen
 * again. The continue button logs a click event before calling didSelectDocument, and private
 * composables draw the title, cards, empty states and bottom bar.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.core.network.EventService
import me.didit.sdk.core.utils.GeolocationManager
import me.didit.sdk.features.document.DocumentCoordinator
import me.didit.sdk.features.document.components.CountrySelectionModal
import me.didit.sdk.features.document.components.DocumentSelectorCard
import me.didit.sdk.features.document.components.SelectedCountryView
import me.didit.sdk.models.Country
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep
import me.didit.sdk.models.session.ImageCaptureMethod
import me.didit.sdk.ui.components.ButtonSeparator
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.components.SectionLabel
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Holds all selection state in remembered values, so every choice, preselection or modal pick
 * causes a recomposition that recomputes the derived lists and the button's enabled state. The
 * nullable onClose is passed straight to the header, and the modifier is applied only to the outer
 * Column.
 */
@Composable
fun DocumentSelectionScreen(
    coordinator: DocumentCoordinator,
    totalFeatures: Int,
    currentFeatureIndex: Int,
    onClose: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // Get session data from DiditSdk
    val sessionData = remember { DiditSdk.getSessionStepData() }
    // When this is null, the country list below is empty and the screen shows the configuration
    // error instead of the selection content.
    val documentsAllowed = sessionData?.documentsAllowed

    // State
    var selectedDocument by remember { mutableStateOf<DocumentType?>(null) }
    // Drives the document list; setting it from the effect, the header view or the modal re-runs
    // the document auto-selection effect.
    var selectedCountry by remember { mutableStateOf<Country?>(null) }
    // Passed only to the country modal. The single-country branch sets selectedCountry alone, so
    // this stays null when exactly one country is allowed.
    var preselectedCountry by remember { mutableStateOf<Country?>(null) }

    // Show country selector modal
    var showCountrySelector by remember { mutableStateOf(false) }
    // Guards the preselection so it runs only once while this composition keeps its remembered
    // state.
    var hasInitialized by remember { mutableStateOf(false) }

    // Computed properties
    val availableCountries = remember(documentsAllowed) {
        // A null allowed-codes result falls back to an empty list, which hasNoCountries turns into
        // the error view.
        documentsAllowed?.allowedCountryCodes()?.let { codes ->
            Country.fromAllowedCodes(codes)
        } ?: emptyList()
    }

    val availableDocuments = remember(selectedCountry, documentsAllowed) {
        // Without a selected country there are no cards, and NoDocumentsMessage is not shown
        // either, because it also requires a country.
        val countryCode = selectedCountry?.code ?: return@remember emptyList<DocumentType>()
        documentsAllowed?.enabledDocuments(countryCode) ?: emptyList()
    }

    // These three flags split on size: 0 shows the error view, 1 is auto-selected with no chevron,
    // and 2 or more allow opening the modal.
    val hasNoCountries = availableCountries.isEmpty()
    val isSingleCountry = availableCountries.size == 1
    val needsCountrySelection = availableCountries.size > 1
    // Camera scanning is assumed only when the session gives no list of capture methods.
    val imageCaptureMethods = sessionData?.imageCaptureMethodsAllowed ?: listOf(ImageCaptureMethod.CAMERA_SCAN)

    // Dynamic button title based on capture methods
    val buttonTitle = if (imageCaptureMethods == listOf(ImageCaptureMethod.CAMERA_SCAN)) {
        stringResource(R.string.document_take_photo_front)
    } else {
        stringResource(R.string.common_continue)
    }

    // Initialize country preselection on appear (run ONCE only)
    LaunchedEffect(Unit) {
        // A candidate from any source is accepted only if its code appears in availableCountries,
        // so a country that is not allowed is never preselected.
        if (hasInitialized) return@LaunchedEffect
        hasInitialized = true

        // Priority 1: Check session country_expected or country
        val sessionCountry = sessionData?.countryExpected ?: sessionData?.country
        // countryExpected wins over country when both are set; if Country.from returns null, the
        // code falls through to geolocation.
        if (sessionCountry != null) {
            Country.from(sessionCountry)?.let { country ->
                if (availableCountries.any { it.code == country.code }) {
                    preselectedCountry = country
                    selectedCountry = country
                }
            }
        }

        // Priority 2: Try geolocation country
        if (selectedCountry == null) {
            // The detected value is read once, when this effect runs; a country detected later
            // does not change the selection.
            GeolocationManager.detectedCountry.value?.let { alpha2 ->
                Country.fromAlpha2(alpha2)?.let { country ->
                    if (availableCountries.any { it.code == country.code }) {
                        preselectedCountry = country
                        selectedCountry = country
                    }
                }
            }
        }

        // Priority 3: Single country - auto-select
        if (selectedCountry == null && isSingleCountry) {
            // Selects without setting preselectedCountry.
            selectedCountry = availableCountries.firstOrNull()
        }

        // Priority 4: Multiple countries - preselect the first
        if (selectedCountry == null && availableCountries.isNotEmpty()) {
            // Reached only with two or more countries and no session or geolocation match, so the
            // first allowed entry becomes both selected and preselected.
            val defaultCountry = availableCountries.first()
            preselectedCountry = defaultCountry
            selectedCountry = defaultCountry
        }
    }

    // Trigger geolocation detection on appear (if not already attempted)
    LaunchedEffect(Unit) {
        // The shared detectionAttempted flag stops detection from being started again each time
        // this screen appears.
        if (!GeolocationManager.detectionAttempted.value) {
            GeolocationManager.detectCountry()
        }
    }

    // Auto-select first available document when country changes
    LaunchedEffect(selectedCountry) {
        // Clearing the document when the country is cleared keeps the continue button disabled.
        if (selectedCountry == null) {
            selectedDocument = null
            return@LaunchedEffect
        }

        // Auto-select first available document
        selectedDocument = availableDocuments.firstOrNull()
    }

    // Handle continue
    val handleContinue: () -> Unit = {
        selectedDocument?.let { document ->
            EventService.buttonClicked(
                component = SessionEventComponent.PRIMARY_BUTTON,
                step = SessionEventStep.DOCUMENT_SELECT_DOCUMENT_AND_COUNTRY,
                buttonTitle = buttonTitle,
                metadata = buildMap {
                    // document_type is always present; country_code is added only when a country
                    // is selected, which the enabled button already requires.
                    put("document_type", document.apiString)
                    selectedCountry?.code?.let { put("country_code", it) }
                }
            )
            // Runs after the event is logged; if no document is selected, neither the event nor
            // this call happens.
            coordinator.didSelectDocument(document, countryCode = selectedCountry?.code)
        }
    }

    ScreenContainer {
        Column(modifier = modifier.fillMaxSize()) {
            // Header with step indicator
            FeatureStepsHeader(
                currentStep = currentFeatureIndex + 1,
                totalSteps = totalFeatures,
                onClose = onClose
            )

            // Check for no countries - show error view
            if (hasNoCountries) {
                // Replaces both the content and BottomSection, so there is no continue button in
                // this state; weight(1f) makes it fill the space below the header.
                NoCountriesErrorView(
                    modifier = Modifier.weight(1f)
                )
            } else {
                // Content
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(DiditDimensions.spacingLG),
                    verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXL)
                ) {
                    TitleSection()

                    // Country section (shown once a country is selected)
                    if (selectedCountry != null) {
                        // The chevron and the click both depend on needsCountrySelection, so a
                        // single allowed country is displayed but cannot be changed.
                        SelectedCountryView(
                            country = selectedCountry,
                            showChevron = needsCountrySelection,
                            onClick = {
                                if (needsCountrySelection) {
                                    showCountrySelector = true
                                }
                            }
                        )
                    }

                    // Documents section
                    if (availableDocuments.isNotEmpty()) {
                        // Tapping a card only updates selectedDocument; nothing is sent until
                        // continue is pressed.
                        DocumentCards(
                            documents = availableDocuments,
                            selectedDocument = selectedDocument,
                            countryCode = selectedCountry?.code,
                            onDocumentSelected = { selectedDocument = it }
                        )
                    } else if (selectedCountry != null) {
                        // Shown when the selected country has no enabled documents;
                        // selectedDocument is then null, so the button stays disabled.
                        NoDocumentsMessage()
                    }
                }

                // Country selector modal
                if (showCountrySelector) {
                    // onSelect only sets selectedCountry, which re-runs document auto-selection;
                    // the modal closes only through onDismiss, since onSelect leaves
                    // showCountrySelector unchanged.
                    CountrySelectionModal(
                        countries = availableCountries,
                        selectedCountry = selectedCountry,
                        preselectedCountry = preselectedCountry,
                        onSelect = { selectedCountry = it },
                        onDismiss = { showCountrySelector = false }
                    )
                }

                // Bottom section with button and info text
                BottomSection(
                    buttonTitle = buttonTitle,
                    isEnabled = selectedDocument != null && selectedCountry != null,
                    onContinue = handleContinue
                )
            }
        }
    }
}

@Composable
private fun TitleSection() {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(R.string.document_select_title),
            style = DiditTypography.title,
            color = ThemeManager.primary
        )

        Text(
            text = stringResource(R.string.document_select_subtitle),
            style = DiditTypography.body,
            color = ThemeManager.secondary
        )
    }
}

/**
 * Marks a card as selected by equality with selectedDocument, and passes the same country code to
 * every card.
 */
@Composable
private fun DocumentCards(
    documents: List<DocumentType>,
    selectedDocument: DocumentType?,
    countryCode: String?,
    onDocumentSelected: (DocumentType) -> Unit
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
        horizontalAlignment = Alignment.Start
    ) {
        SectionLabel(
            text = stringResource(R.string.document_type_label)
        )

        Column(
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
            horizontalAlignment = Alignment.Start
        ) {
            documents.forEach { document ->
                DocumentSelectorCard(
                    documentType = document,
                    isSelected = selectedDocument == document,
                    countryCode = countryCode,
                    onClick = { onDocumentSelected(document) }
                )
            }
        }
    }
}

@Composable
private fun NoDocumentsMessage() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = DiditDimensions.spacingXL),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = stringResource(R.string.document_no_documents),
            style = DiditTypography.body,
            color = ThemeManager.secondary
        )
    }
}

/**
 * The caller's modifier carries the weight that lets this view fill the space left under the
 * header.
 */
@Composable
private fun NoCountriesErrorView(
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(DiditDimensions.spacingXL),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = stringResource(R.string.document_configuration_error),
            style = DiditTypography.title,
            color = ThemeManager.primary
        )

        Spacer(modifier = Modifier.height(DiditDimensions.spacingMD))

        Text(
            text = stringResource(R.string.document_no_countries),
            style = DiditTypography.body,
            color = ThemeManager.secondary
        )
    }
}

/**
 * A disabled PrimaryButton keeps onContinue from firing, so the null check in handleContinue is a
 * second guard rather than the only one.
 */
@Composable
private fun BottomSection(
    buttonTitle: String,
    isEnabled: Boolean,
    onContinue: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(DiditDimensions.spacingLG),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        ButtonSeparator()

        // Info text with shield icon
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null contentDescription marks the shield as decorative, so accessibility services
            // skip it and read only the text next to it.
            Icon(
                painter = painterResource(R.drawable.security_safe),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = ThemeManager.surface1
            )

            Spacer(modifier = Modifier.width(DiditDimensions.spacingXS))

            Text(
                text = stringResource(R.string.document_info_protection),
                style = DiditTypography.caption,
                color = ThemeManager.surface1
            )
        }

        // The button is enabled only when both a document and a country are selected.
        PrimaryButton(
            text = buttonTitle,
            onClick = onContinue,
            modifier = Modifier.fillMaxWidth(),
            enabled = isEnabled
        )

        PoweredByView()
    }
}
