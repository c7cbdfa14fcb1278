/*
 * Holds the KYB company form's values as one immutable data class of strings, each empty by
 * default, and provides the pieces for picking a US state: a fixed list of codes and names, a
 * button that shows the current choice, and a searchable dialog over that list. The button and the
 * dialog keep no state of their own. The caller holds the selected name and whether the dialog is
 * open, shows UsStateSelectionModal when the button's onClick fires, and hides it again from
 * onSelect or onDismiss. The selection is matched by state name, not by code.
 */
package me.didit.sdk.features.kyb.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import me.didit.sdk.R
import me.didit.sdk.ui.components.SearchableListDialog
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/** The company form's values; countryCode is ISO alpha-2, incorporationDate is yyyy-MM-dd. */
data class CompanyFormState(
    val companyName: String = "",
    val alternativeNames: String = "",
    val registrationNumber: String = "",
    val taxNumber: String = "",
    val countryCode: String = "",
    val region: String = "",
    val companyType: String = "",
    val incorporationDate: String = "",
    val legalEntityIdentifier: String = "",
    val locationOfRegistration: String = "",
    val legalAddress: String = "",
    val natureOfBusiness: String = "",
    val registeredCapitalAmount: String = "",
    val registeredCapitalCurrency: String = "",
    val website: String = "",
    val email: String = "",
    val phoneCountryAlpha2Code: String = "",
    val phoneCountryCallingCode: String = "",
    val phoneNationalNumber: String = "",
    val controlScheme: String = "",
)

/**
 * A state's two-letter postal code and its display name; the modal reports the whole pair to
 * onSelect, but it marks the selected row by comparing names only.
 */
data class UsState(val code: String, val name: String)

/** The 50 US states and the District of Columbia. */
private val US_STATES: List<UsState> = listOf(
    "AL" to "Alabama", "AK" to "Alaska", "AZ" to "Arizona", "AR" to "Arkansas", "CA" to "California",
    "CO" to "Colorado", "CT" to "Connecticut", "DE" to "Delaware", "DC" to "District of Columbia",
    "FL" to "Florida", "GA" to "Georgia", "HI" to "Hawaii", "ID" to "Idaho", "IL" to "Illinois",
    "IN" to "Indiana", "IA" to "Iowa", "KS" to "Kansas", "KY" to "Kentucky", "LA" to "Louisiana",
    "ME" to "Maine", "MD" to "Maryland", "MA" to "Massachusetts", "MI" to "Michigan", "MN" to "Minnesota",
    "MS" to "Mississippi", "MO" to "Missouri", "MT" to "Montana", "NE" to "Nebraska", "NV" to "Nevada",
    "NH" to "New Hampshire", "NJ" to "New Jersey", "NM" to "New Mexico", "NY" to "New York",
    "NC" to "North Carolina", "ND" to "North Dakota", "OH" to "Ohio", "OK" to "Oklahoma", "OR" to "Oregon",
    "PA" to "Pennsylvania", "RI" to "Rhode Island", "SC" to "South Carolina", "SD" to "South Dakota",
    "TN" to "Tennessee", "TX" to "Texas", "UT" to "Utah", "VT" to "Vermont", "VA" to "Virginia",
    "WA" to "Washington", "WV" to "West Virginia", "WI" to "Wisconsin", "WY" to "Wyoming",
).map { (code, name) -> UsState(code, name) }

/** Shows the chosen state's name (or a prompt) and opens the state list. */
@Composable
fun UsStateSelectorButton(selectedStateName: String, onClick: () -> Unit, isEditable: Boolean) {
    // The whole row is the click target; with isEditable false the clickable is disabled, so the
    // row still shows the value but tapping it never calls onClick.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(DiditDimensions.buttonHeightMax)
            .clip(RoundedCornerShape(ThemeManager.radiusButton))
            .background(ThemeManager.surface2)
            .clickable(enabled = isEditable, onClick = onClick)
            .padding(horizontal = DiditDimensions.spacingLG),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A blank name, including one of whitespace only, shows the localized select-state prompt
        // in the placeholder colour; any other name shows as given in the pill text colour.
        // weight(1f) gives the text all the width the arrow icon leaves.
        Text(
            text = selectedStateName.ifBlank { stringResource(R.string.kyb_select_state) },
            color = if (selectedStateName.isBlank()) ThemeManager.placeholder else ThemeManager.pillText,
            style = DiditTypography.body,
            modifier = Modifier.weight(1f),
        )
        // The arrow has no content description, so accessibility services read only the text
        // beside it.
        Icon(Icons.Default.KeyboardArrowDown, contentDescription = null, tint = ThemeManager.pillText)
    }
}

/** The US states by name; picking one reports it and closes the list. */
@Composable
fun UsStateSelectionModal(selectedRegion: String, onSelect: (UsState) -> Unit, onDismiss: () -> Unit) {
    // isSelected compares selectedRegion with each state's full name, so a region stored as a code
    // such as "CA" marks no row, and an empty region marks none.
    SearchableListDialog(
        items = US_STATES,
        label = { it.name },
        isSelected = { it.name == selectedRegion },
        onSelect = onSelect,
        onDismiss = onDismiss,
    )
}
