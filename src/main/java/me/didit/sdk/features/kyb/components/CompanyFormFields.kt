/*
 * Builds the company-details form and the rules that check it. The parent owns a CompanyFormState
 * and an errors map. Each edit comes back through onStateChange as a full copy of the state, and
 * onClearError drops a field's message as soon as that field is touched. validateCompanyData
 * builds the errors map, and firstErrorField picks the earliest failing field in
 * VALIDATION_FIELD_ORDER. During layout, fieldPositions records each validated block's vertical
 * offset under that same id. Country, US region, phone country, currency and incorporation date
 * pickers are local boolean flags that show modals or an inline list, and they write the choice
 * back through the same callbacks.
 */
package me.didit.sdk.features.kyb.components

import android.util.Patterns
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.R
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.features.document.components.CountrySelectionModal
import me.didit.sdk.features.kyb.isUSCountry
import me.didit.sdk.features.phone.components.PhoneCountryPicker
import me.didit.sdk.models.Country
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.ThemeManager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone

/** Canonical order of the validated fields. */
val VALIDATION_FIELD_ORDER: List<String> = listOf(
    "companyName", "registrationNumber", "taxNumber", "countryCode",
    "region", "incorporationDate", "legalAddress", "email"
)

/**
 * Fixed set of currency codes offered by the inline currency list, shown in this order. Within
 * this composable the capital currency is only ever set by tapping one of these entries.
 */
private val COMMON_CURRENCIES = listOf(
    "USD", "EUR", "GBP", "CHF", "JPY", "CNY", "CAD", "AUD", "SGD", "HKD",
    "SEK", "NOK", "DKK", "NZD", "ZAR", "BRL", "MXN", "INR", "KRW", "AED"
)

/** Compute the first field-error's field id in canonical order. */
fun firstErrorField(errors: Map<String, String>): String? {
    // Walks the canonical order rather than the map's own order, so the result does not depend on
    // how the map was filled. For example, errors holding countryCode and registrationNumber
    // yields "registrationNumber", because it is second in VALIDATION_FIELD_ORDER and countryCode
    // is fourth. Keys outside the list, such as "alternativeNames", are never returned.
    VALIDATION_FIELD_ORDER.forEach { field -> if (errors.containsKey(field)) return field }
    // Reached when the map is empty or holds only keys that are not in VALIDATION_FIELD_ORDER.
    return null
}

/**
 * Validate the company data against localized messages.
 * All field-required messages are built through [requiredMsg].
 */
fun validateCompanyData(
    values: CompanyFormState,
    requiredMsg: (String) -> String,
    invalidEmailMsg: String
): Map<String, String> {
    // Insertion order follows the checks below, not VALIDATION_FIELD_ORDER (legal address is
    // checked before registration number here). Callers that want the first failing field should
    // use firstErrorField, not the map's first entry.
    val errors = LinkedHashMap<String, String>()
    // Required checks use isBlank, so whitespace-only input counts as missing. The English label
    // given to requiredMsg is the only field-specific input the message builder receives.
    if (values.companyName.isBlank()) errors["companyName"] = requiredMsg("Legal company name")
    if (values.countryCode.isBlank()) errors["countryCode"] = requiredMsg("Country")
    if (values.incorporationDate.isBlank()) errors["incorporationDate"] = requiredMsg("Date of incorporation")
    if (values.legalAddress.isBlank()) errors["legalAddress"] = requiredMsg("Legal address")
    if (values.registrationNumber.isBlank()) errors["registrationNumber"] = requiredMsg("Registration number")
    // Region is required only when isUSCountry accepts the country code. For any other country a
    // blank region passes, which matches the form showing the region selector only for the US.
    if (isUSCountry(values.countryCode) && values.region.isBlank()) errors["region"] = requiredMsg("Region")
    // Email is optional. Only a non-empty trimmed value is checked, and the trim applies to this
    // check alone; the stored state keeps any surrounding spaces.
    val email = values.email.trim()
    if (email.isNotEmpty()) {
        // Uses matches, so the whole trimmed string must fit Android's EMAIL_ADDRESS pattern.
        // Trailing text after an otherwise valid address makes it fail.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) errors["email"] = invalidEmailMsg
    }
    // An empty map means every check passed. taxNumber has a slot in the canonical order, but no
    // check here adds it.
    return errors
}

/**
 * Caption shared by every input below. Uppercasing with Locale.ROOT keeps the text independent of
 * the device language's casing rules. A required field gets a trailing asterisk in the error
 * color.
 */
@Composable
private fun FieldLabel(text: String, required: Boolean = false) {
    // Uppercase label, color surface-1.
    val upper = text.uppercase(Locale.ROOT)
    // There are two Text branches because the required form needs an AnnotatedString to color the
    // asterisk, while the plain form takes a String. Both use the same size, weight, letter
    // spacing and padding so captions line up.
    if (required) {
        val annotated = buildAnnotatedString {
            append(upper)
            withStyle(SpanStyle(color = Color(0xFFEF4444))) {
                append(" *")
            }
        }
        Text(
            text = annotated,
            color = ThemeManager.surface1,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 0.5.sp,
            modifier = Modifier.padding(start = 8.dp, bottom = 8.dp)
        )
    } else {
        Text(
            text = upper,
            color = ThemeManager.surface1,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 0.5.sp,
            modifier = Modifier.padding(start = 8.dp, bottom = 8.dp)
        )
    }
}

/**
 * Renders a message under a field only when one exists. A null error emits nothing, so no empty
 * gap is left below the input.
 */
@Composable
private fun FieldError(error: String?) {
    if (error != null) {
        Text(
            text = error,
            color = Color(0xFFEF4444),
            fontSize = 12.sp,
            modifier = Modifier.padding(start = 8.dp, top = 4.dp)
        )
    }
}

/**
 * Stateless toward its data: every shown value comes from state, and each change is sent as a new
 * copy through onStateChange, so the caller must pass that copy back for typing to appear.
 * isEditable disables the text fields and the clickable rows. An empty acceptedCountryCodes means
 * all ISO countries. The default fieldPositions map is remembered inside this call, so only a
 * caller-supplied map can be read from outside.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CompanyFormFields(
    state: CompanyFormState,
    onStateChange: (CompanyFormState) -> Unit,
    errors: Map<String, String> = emptyMap(),
    onClearError: (String) -> Unit = {},
    isEditable: Boolean = true,
    acceptedCountryCodes: List<String> = emptyList(),
    fieldPositions: MutableMap<String, Int> = remember { mutableMapOf() },
    modifier: Modifier = Modifier,
) {
    // Normal field colors. The border matches the container color in every state, so fields show
    // no visible outline; only the error set below changes the border.
    val textFieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = ThemeManager.pillText,
        unfocusedTextColor = ThemeManager.pillText,
        disabledTextColor = ThemeManager.pillText,
        focusedContainerColor = ThemeManager.surface2,
        unfocusedContainerColor = ThemeManager.surface2,
        disabledContainerColor = ThemeManager.surface2,
        cursorColor = ThemeManager.button1,
        focusedBorderColor = ThemeManager.surface2,
        unfocusedBorderColor = ThemeManager.surface2,
        disabledBorderColor = ThemeManager.surface2,
        focusedPlaceholderColor = ThemeManager.placeholder,
        unfocusedPlaceholderColor = ThemeManager.placeholder,
        disabledPlaceholderColor = ThemeManager.placeholder,
    )

    // Same value as the literal colors used in FieldLabel and FieldError. It is shared by error
    // borders on text fields and the incorporation-date outline.
    val errorColor = Color(0xFFEF4444)
    // Identical to textFieldColors except that every border state uses errorColor. A field listed
    // in errors therefore keeps its red outline even while focused.
    val errorTextFieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = ThemeManager.pillText,
        unfocusedTextColor = ThemeManager.pillText,
        disabledTextColor = ThemeManager.pillText,
        focusedContainerColor = ThemeManager.surface2,
        unfocusedContainerColor = ThemeManager.surface2,
        disabledContainerColor = ThemeManager.surface2,
        cursorColor = ThemeManager.button1,
        focusedBorderColor = errorColor,
        unfocusedBorderColor = errorColor,
        disabledBorderColor = errorColor,
        focusedPlaceholderColor = ThemeManager.placeholder,
        unfocusedPlaceholderColor = ThemeManager.placeholder,
        disabledPlaceholderColor = ThemeManager.placeholder,
    )

    // Colors for the phone number input only. That input never switches to an error set, since
    // nothing in this file produces a phone error.
    val phoneTextFieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = ThemeManager.pillText,
        unfocusedTextColor = ThemeManager.pillText,
        disabledTextColor = ThemeManager.pillText,
        focusedContainerColor = ThemeManager.surface2,
        unfocusedContainerColor = ThemeManager.surface2,
        disabledContainerColor = ThemeManager.surface2,
        cursorColor = ThemeManager.button1,
        focusedBorderColor = ThemeManager.surface2,
        unfocusedBorderColor = ThemeManager.surface2,
        disabledBorderColor = ThemeManager.surface2,
        focusedPlaceholderColor = ThemeManager.placeholder,
        unfocusedPlaceholderColor = ThemeManager.placeholder,
        disabledPlaceholderColor = ThemeManager.placeholder,
    )

    // One rounded shape, taken from the theme's button radius, for every field, dropdown row and
    // the inline currency list, so their corners match.
    val shape = RoundedCornerShape(ThemeManager.radiusButton)
    // Each flag opens one picker. The flags are remembered only while the form stays composed, are
    // not part of CompanyFormState, and reset to closed if the form leaves composition.
    var showCountryPicker by remember { mutableStateOf(false) }
    var showStatePicker by remember { mutableStateOf(false) }
    var showPhoneCountryPicker by remember { mutableStateOf(false) }
    var showCurrencyPicker by remember { mutableStateOf(false) }
    var showDatePicker by remember { mutableStateOf(false) }

    // End of the current day in the device time zone. It is computed once when the form is first
    // composed and not refreshed afterwards. The date picker's selectable-date rule compares
    // against this instant.
    val todayMillis = remember {
        Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 23)
            set(Calendar.MINUTE, 59)
            set(Calendar.SECOND, 59)
            set(Calendar.MILLISECOND, 999)
        }.timeInMillis
    }

    // Formats as yyyy-MM-dd in UTC because the date picker reports a chosen day as UTC-midnight
    // millis. Formatting in a zone behind UTC would print the previous day. Locale.US keeps the
    // digits ASCII on any device.
    val dateFormat = remember {
        SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
    }

    // Recomputed only when acceptedCountryCodes changes. Both branches sort by display name and
    // drop codes that fail conversion, so an unknown code simply disappears from the list.
    val countries = remember(acceptedCountryCodes) {
        if (acceptedCountryCodes.isEmpty()) {
            // With no restriction, every ISO alpha-2 code known to the JVM is converted to alpha-3
            // before a Country is built. Codes with no alpha-3 match, or for which Country.from
            // gives null, are skipped.
            Locale.getISOCountries()
                .mapNotNull { alpha2 ->
                    CountryUtils.alpha2ToAlpha3(alpha2)?.let { Country.from(it) }
                }
                .sortedBy { it.name }
        } else {
            // A restricted list is resolved with Country.fromAny instead of the alpha-3 path
            // above. Entries it returns null for are dropped.
            acceptedCountryCodes.mapNotNull { Country.fromAny(it) }.sortedBy { it.name }
        }
    }
    // The state stores an alpha-2 code (the country modal writes alpha2Code), so it is converted
    // to alpha-3 to build the Country. A blank code or a failed conversion leaves nothing
    // selected, and the row then shows its placeholder.
    val selectedCountry = remember(state.countryCode) {
        if (state.countryCode.isNotBlank()) CountryUtils.alpha2ToAlpha3(state.countryCode)?.let {
            Country.from(
                it
            )
        } else null
    }
    // Read from state on every recomposition. It decides whether the region block is drawn and, in
    // the country modal, whether leaving the US must clear region.
    val isUSSelected = isUSCountry(state.countryCode)
    // Phone country choices are always every ISO alpha-2 code, regardless of acceptedCountryCodes.
    // They are remembered once with no key.
    val isoCountries = remember { Locale.getISOCountries().toList() }

    // Clear error for a given field (registration and tax number errors are cleared together),
    // then apply state change
    fun onFieldChange(key: String, update: () -> CompanyFormState) {
        // Errors are cleared before the new state is sent. The parent therefore sees a field lose
        // its message in the same event that changes its value.
        onClearError(key)
        // Registration and tax numbers share their errors: typing in either removes both messages.
        // For example, editing taxNumber calls onClearError for taxNumber, then
        // registrationNumber, then taxNumber again.
        if (key == "registrationNumber" || key == "taxNumber") {
            onClearError("registrationNumber")
            onClearError("taxNumber")
        }
        // update copies from the state of this composition. The parent must store each new copy
        // and pass it back before the next edit is built on top of it.
        onStateChange(update())
    }

    // Used only by fields that can carry an error. Optional fields pass textFieldColors directly
    // and never show an error border.
    fun colorsFor(key: String) = if (errors.containsKey(key)) errorTextFieldColors else textFieldColors

    // The validated fields are stacked in the same relative order as VALIDATION_FIELD_ORDER. The
    // field firstErrorField returns is therefore also the highest failing one on screen.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
        horizontalAlignment = Alignment.Start,
    ) {
        // 1. Company Name (required)
        Column(
            modifier = Modifier.onGloballyPositioned {
                // Stores this block's top offset relative to the enclosing Column, keyed by the
                // same id used in errors. The map is a plain MutableMap, so writing to it during
                // layout does not trigger recomposition.
                fieldPositions["companyName"] = it.positionInParent().y.toInt()
            },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            FieldLabel(stringResource(R.string.kyb_field_company_name), true)
            OutlinedTextField(
                value = state.companyName,
                onValueChange = { onFieldChange("companyName") { state.copy(companyName = it) } },
                modifier = Modifier.fillMaxWidth(),
                enabled = isEditable,
                placeholder = { Text(stringResource(R.string.kyb_field_company_name)) },
                singleLine = true,
                shape = shape,
                colors = colorsFor("companyName"),
            )
            // Shown only when errors has a companyName entry. The same key also addresses this
            // block's position, so a caller can move from the first error to its offset.
            FieldError(errors["companyName"])
        }

        // 1b. Alternative Names (optional)
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Optional field. No position is recorded, and the colors never switch to the error
            // set.
            FieldLabel(stringResource(R.string.kyb_field_alternative_names))
            OutlinedTextField(
                value = state.alternativeNames,
                onValueChange = {
                    onFieldChange("alternativeNames") { state.copy(alternativeNames = it) }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = isEditable,
                placeholder = { Text(stringResource(R.string.kyb_field_alternative_names)) },
                singleLine = true,
                shape = shape,
                colors = textFieldColors,
            )
        }

        // 2. Registration Number (required)
        Column(
            modifier = Modifier.onGloballyPositioned {
                // Registration number records its position under the validation id. Its error also
                // disappears when the tax number is edited, through the pairing in onFieldChange.
                fieldPositions["registrationNumber"] = it.positionInParent().y.toInt()
            },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            FieldLabel(stringResource(R.string.kyb_field_registration_number), true)
            OutlinedTextField(
                value = state.registrationNumber,
                onValueChange = {
                    onFieldChange("registrationNumber") {
                        state.copy(registrationNumber = it)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = isEditable,
                placeholder = { Text(stringResource(R.string.kyb_field_registration_number)) },
                singleLine = true,
                shape = shape,
                colors = colorsFor("registrationNumber"),
            )
            FieldError(errors["registrationNumber"])
        }

        // 3. Tax Number (optional)
        Column(
            modifier = Modifier.onGloballyPositioned {
                // Tax number records a position and can show a message from errors.
                // validateCompanyData itself never adds one, so any taxNumber message arrives
                // through the errors parameter.
                fieldPositions["taxNumber"] = it.positionInParent().y.toInt()
            },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            FieldLabel(stringResource(R.string.kyb_field_tax_number))
            OutlinedTextField(
                value = state.taxNumber,
                onValueChange = { onFieldChange("taxNumber") { state.copy(taxNumber = it) } },
                modifier = Modifier.fillMaxWidth(),
                enabled = isEditable,
                placeholder = { Text(stringResource(R.string.kyb_field_tax_number)) },
                singleLine = true,
                shape = shape,
                colors = colorsFor("taxNumber"),
            )
            FieldError(errors["taxNumber"])
        }

        // 4. Country — dropdown selector
        Column(
            modifier = Modifier.onGloballyPositioned {
                fieldPositions["countryCode"] = it.positionInParent().y.toInt()
            },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            FieldLabel(stringResource(R.string.kyb_field_country), true)
            // Tapping the row clears the country error at once, before any choice is made, and
            // then opens the modal. When isEditable is false the row ignores taps.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(DiditDimensions.buttonHeightMax)
                    .clip(shape)
                    .background(ThemeManager.surface2)
                    .clickable(enabled = isEditable) {
                        onClearError("countryCode")
                        showCountryPicker = true
                    }
                    .padding(horizontal = DiditDimensions.spacingLG),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // weight(1f) gives the flag and name the remaining width. A long name then
                // ellipsizes instead of pushing the arrow off the row.
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
                ) {
                    // A flag appears only once the stored code resolves to a country. Otherwise
                    // only the localized "select country" text is shown.
                    if (selectedCountry != null) {
                        RemoteFlagView(
                            alpha2Code = selectedCountry.alpha2Code.lowercase(),
                            size = 20.dp,
                        )
                    }
                    Text(
                        text = selectedCountry?.name ?: stringResource(R.string.kyb_search_select_country),
                        color = ThemeManager.pillText,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium),
                    )
                }
                Icon(
                    imageVector = Icons.Default.KeyboardArrowDown,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = ThemeManager.pillText,
                )
            }
            // The country error appears only as text under the row. This row has no error border,
            // unlike the text fields and the date box.
            FieldError(errors["countryCode"])
        }

        // 5. State/Province (required when US) — dropdown
        if (isUSSelected) {
            // The region block exists only while a US country is selected, so its position entry
            // is written only then. Entries in fieldPositions are not removed when the block
            // leaves.
            Column(
                modifier = Modifier.onGloballyPositioned {
                    fieldPositions["region"] = it.positionInParent().y.toInt()
                },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                FieldLabel(stringResource(R.string.kyb_field_region), true)
                // Shows the stored state name. The button only opens the state modal; the region
                // value is written by the modal's onSelect further down.
                UsStateSelectorButton(
                    selectedStateName = state.region,
                    onClick = { showStatePicker = true },
                    isEditable = isEditable,
                )
                FieldError(errors["region"])
            }
        }

        // 6. Company Type (optional)
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            FieldLabel(stringResource(R.string.kyb_field_company_type))
            // Optional company type, free text with no position entry or error border.
            OutlinedTextField(
                value = state.companyType,
                onValueChange = { onFieldChange("companyType") { state.copy(companyType = it) } },
                modifier = Modifier.fillMaxWidth(),
                enabled = isEditable,
                placeholder = { Text(stringResource(R.string.kyb_field_company_type)) },
                singleLine = true,
                shape = shape,
                colors = textFieldColors,
            )
        }

        // 7. Incorporation Date (required) + Legal Entity Identifier
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .onGloballyPositioned {
                    // The position is taken on the shared row. The incorporationDate entry is
                    // therefore the top of both the date box and the identifier field.
                    fieldPositions["incorporationDate"] = it.positionInParent().y.toInt()
                },
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Two equal-weight columns split the row width evenly between the date box and the
            // identifier field.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                FieldLabel(stringResource(R.string.kyb_field_incorporation_date), true)
                // The date is a clickable row, not a text field, so it cannot be typed and the
                // OutlinedTextField colors do not apply. Its error outline comes from border(),
                // whose color equals the background when there is no error, so the box keeps the
                // same size either way.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp)
                        .clip(shape)
                        .background(ThemeManager.surface2)
                        .border(
                            1.dp,
                            if (errors.containsKey("incorporationDate")) errorColor else ThemeManager.surface2,
                            shape,
                        )
                        .clickable(enabled = isEditable) {
                            // Clearing on open means the error disappears even if the dialog is
                            // then cancelled without picking a date.
                            onClearError("incorporationDate")
                            showDatePicker = true
                        }
                        .padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Shows the stored yyyy-MM-dd string as it is. When it is blank, a localized
                    // placeholder appears in the placeholder color instead.
                    Text(
                        text = if (state.incorporationDate.isBlank())
                            stringResource(R.string.kyb_field_incorporation_date_placeholder)
                        else
                            state.incorporationDate,
                        modifier = Modifier.weight(1f),
                        color = if (state.incorporationDate.isBlank()) ThemeManager.placeholder else ThemeManager.pillText,
                        fontSize = 14.sp,
                    )
                }
                FieldError(errors["incorporationDate"])
            }

            // 8. Legal Entity Identifier
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                FieldLabel(stringResource(R.string.kyb_field_legal_entity_identifier))
                // Optional identifier sharing the date's row. It has no error slot and uses the
                // normal colors.
                OutlinedTextField(
                    value = state.legalEntityIdentifier,
                    onValueChange = {
                        onFieldChange("legalEntityIdentifier") {
                            state.copy(legalEntityIdentifier = it)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = isEditable,
                    placeholder = { Text(stringResource(R.string.kyb_field_legal_entity_identifier)) },
                    singleLine = true,
                    shape = shape,
                    colors = textFieldColors,
                )
            }
        }

        // 9. Place of Registration
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            FieldLabel(stringResource(R.string.kyb_field_location_of_registration))
            // Optional place of registration, single line, with no error or position entry.
            OutlinedTextField(
                value = state.locationOfRegistration,
                onValueChange = {
                    onFieldChange("locationOfRegistration") {
                        state.copy(locationOfRegistration = it)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = isEditable,
                placeholder = { Text(stringResource(R.string.kyb_field_location_of_registration)) },
                singleLine = true,
                shape = shape,
                colors = textFieldColors,
            )
        }

        // 10. Legal Address (required)
        Column(
            modifier = Modifier.onGloballyPositioned {
                fieldPositions["legalAddress"] = it.positionInParent().y.toInt()
            },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            FieldLabel(stringResource(R.string.kyb_field_legal_address), true)
            // Legal address accepts line breaks and shows up to three lines, unlike the
            // single-line fields. Validation only requires it to be non-blank.
            OutlinedTextField(
                value = state.legalAddress,
                onValueChange = { onFieldChange("legalAddress") { state.copy(legalAddress = it) } },
                modifier = Modifier.fillMaxWidth(),
                enabled = isEditable,
                placeholder = { Text(stringResource(R.string.kyb_field_legal_address)) },
                singleLine = false,
                maxLines = 3,
                shape = shape,
                colors = colorsFor("legalAddress"),
            )
            FieldError(errors["legalAddress"])
        }

        // 11. Nature of Business
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            FieldLabel(stringResource(R.string.kyb_field_nature_of_business))
            // Optional description of the business. Edits go through onFieldChange like the other
            // text fields.
            OutlinedTextField(
                value = state.natureOfBusiness,
                onValueChange = {
                    onFieldChange("natureOfBusiness") {
                        state.copy(natureOfBusiness = it)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = isEditable,
                placeholder = { Text(stringResource(R.string.kyb_field_nature_of_business)) },
                singleLine = true,
                shape = shape,
                colors = textFieldColors,
            )
        }

        // 12. Capital Amount + Currency
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                FieldLabel(stringResource(R.string.kyb_field_capital_amount))
                // The decimal keyboard only suggests numeric input. The amount is stored as typed
                // text, with no parsing or range check in this file.
                OutlinedTextField(
                    value = state.registeredCapitalAmount,
                    onValueChange = {
                        onFieldChange("registeredCapitalAmount") {
                            state.copy(registeredCapitalAmount = it)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = isEditable,
                    placeholder = { Text(stringResource(R.string.kyb_field_capital_amount)) },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Decimal
                    ),
                    singleLine = true,
                    shape = shape,
                    colors = textFieldColors,
                )
            }
            // The fixed 112dp width keeps the currency box the same size whether it shows a code
            // or the placeholder. The amount column takes the rest of the row.
            Column(
                modifier = Modifier.width(112.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                FieldLabel(stringResource(R.string.kyb_field_capital_currency))
                // Currency dropdown toggle
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp)
                        .clip(shape)
                        .background(ThemeManager.surface2)
                        .clickable(enabled = isEditable) {
                            // Toggles rather than sets, so a second tap on the box closes the list
                            // without changing the currency.
                            showCurrencyPicker = !showCurrencyPicker
                        }
                        .padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    // A blank currency shows "---" in place of a code.
                    Text(
                        text = state.registeredCapitalCurrency.ifBlank { "---" },
                        color = ThemeManager.pillText,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium
                    )
                    Icon(
                        imageVector = Icons.Default.KeyboardArrowDown,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = ThemeManager.pillText,
                    )
                }
            }
        }
        // The currency list is drawn inline below the amount row, not in a popup. While open it
        // pushes every later field down, which also shifts the offsets they record.
        if (showCurrencyPicker) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(shape)
                    .background(ThemeManager.surface2)
                    .padding(8.dp),
            ) {
                // The current currency is bolded. Picking one writes it straight through
                // onStateChange, with no error id to clear, and closes the list.
                COMMON_CURRENCIES.forEach { currency ->
                    Text(
                        text = currency,
                        color = ThemeManager.pillText,
                        fontSize = 14.sp,
                        fontWeight = if (currency == state.registeredCapitalCurrency) FontWeight.Bold else FontWeight.Normal,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                onStateChange(state.copy(registeredCapitalCurrency = currency))
                                showCurrencyPicker = false
                            }
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                    )
                }
            }
        }

        // 13. Website (optional) + Email
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .onGloballyPositioned {
                    // The position is taken on the row holding both website and email. The email
                    // entry is therefore that row's top.
                    fieldPositions["email"] = it.positionInParent().y.toInt()
                },
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                FieldLabel(stringResource(R.string.kyb_field_website))
                // Optional website with a URI keyboard. No format check is applied anywhere in
                // this file.
                OutlinedTextField(
                    value = state.website,
                    onValueChange = { onFieldChange("website") { state.copy(website = it) } },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = isEditable,
                    placeholder = { Text(stringResource(R.string.kyb_field_website)) },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Uri
                    ),
                    singleLine = true,
                    shape = shape,
                    colors = textFieldColors,
                )
            }

            // 14. Email
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                FieldLabel(stringResource(R.string.kyb_field_email))
                // Email uses colorsFor, so an invalid-format error from validateCompanyData
                // outlines it. Because the field is optional, an empty value never produces that
                // error.
                OutlinedTextField(
                    value = state.email,
                    onValueChange = { onFieldChange("email") { state.copy(email = it) } },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = isEditable,
                    placeholder = { Text(stringResource(R.string.kyb_field_email)) },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Email
                    ),
                    singleLine = true,
                    shape = shape,
                    colors = colorsFor("email"),
                )
                FieldError(errors["email"])
            }
        }

        // 15. Phone
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            FieldLabel(stringResource(R.string.kyb_field_phone))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Country chip + picker trigger
                Row(
                    modifier = Modifier
                        .height(56.dp)
                        .clip(shape)
                        .background(ThemeManager.surface2)
                        .clickable(enabled = isEditable) {
                            // Opens the phone country modal. The chip reads both the alpha-2 code
                            // and the calling code from state.
                            showPhoneCountryPicker = true
                        }
                        .padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Like the country row, the flag is requested with a lowercased alpha-2 code.
                    RemoteFlagView(
                        alpha2Code = state.phoneCountryAlpha2Code.lowercase(),
                        size = 20.dp,
                    )
                    // The prefix is the stored calling code with a "+" added in front. The code
                    // itself is kept without the plus sign, so an empty code shows just "+".
                    Text(
                        text = "+${state.phoneCountryCallingCode}",
                        color = ThemeManager.pillText,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    Icon(
                        imageVector = Icons.Default.KeyboardArrowDown,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = ThemeManager.pillText,
                    )
                }
                // The national number is kept separately from the calling code. weight(1f) lets it
                // fill the width left after the chip, and nothing in this file validates it.
                OutlinedTextField(
                    value = state.phoneNationalNumber,
                    onValueChange = {
                        onFieldChange("phoneNationalNumber") {
                            state.copy(phoneNationalNumber = it)
                        }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = isEditable,
                    placeholder = { Text(stringResource(R.string.kyb_field_phone)) },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Phone
                    ),
                    singleLine = true,
                    shape = shape,
                    colors = phoneTextFieldColors,
                )
            }
        }

        // 16. Control Scheme (optional)
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            FieldLabel(stringResource(R.string.kyb_field_control_scheme))
            // Multi-line free text that always shows at least two lines and grows to at most four.
            OutlinedTextField(
                value = state.controlScheme,
                onValueChange = {
                    onFieldChange("controlScheme") {
                        state.copy(controlScheme = it)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = isEditable,
                placeholder = { Text(stringResource(R.string.kyb_field_control_scheme)) },
                singleLine = false,
                maxLines = 4,
                minLines = 2,
                shape = shape,
                colors = textFieldColors,
            )
        }

        // Adds an extra gap at the end, on top of the Column's own spacedBy gaps.
        Spacer(modifier = Modifier.height(DiditDimensions.spacingMD))
    }

    // Country picker modal; the region is cleared when switching away from the US
    if (showCountryPicker) {
        // Selecting a country clears its error again and stores the alpha-2 code. Region is reset
        // only when moving from a US country to a non-US one, so a state name does not carry over
        // to another country. Moving from US to US keeps the region.
        CountrySelectionModal(
            countries = countries,
            selectedCountry = selectedCountry,
            onSelect = { newCountry ->
                onClearError("countryCode")
                val alpha2 = newCountry.alpha2Code
                val newState = if (isUSSelected && !isUSCountry(alpha2)) {
                    state.copy(countryCode = alpha2, region = "")
                } else {
                    state.copy(countryCode = alpha2)
                }
                onStateChange(newState)
                showCountryPicker = false
            },
            onDismiss = { showCountryPicker = false },
        )
    }

    // US State picker
    if (showStatePicker) {
        // A chosen state is saved by its name through onFieldChange, so the region error clears.
        // This callback does not change showStatePicker itself; only onDismiss does here.
        UsStateSelectionModal(
            selectedRegion = state.region,
            onSelect = {
                onFieldChange("region") { state.copy(region = it.name) }
            },
            onDismiss = { showStatePicker = false },
        )
    }

    // Phone country picker
    if (showPhoneCountryPicker) {
        // A picked country whose calling code cannot be found falls back to "1". Both phone fields
        // are updated in one copy, and this callback leaves showPhoneCountryPicker unchanged.
        PhoneCountryPicker(
            countries = isoCountries,
            selectedAlpha2Code = state.phoneCountryAlpha2Code,
            onSelect = { alpha2 ->
                val callingCode = CountryUtils.alpha2ToCallingCode(alpha2) ?: "1"
                onStateChange(
                    state.copy(
                        phoneCountryCallingCode = callingCode,
                        phoneCountryAlpha2Code = alpha2,
                    )
                )
            },
            onDismiss = { showPhoneCountryPicker = false },
        )
    }

    // Incorporation date picker; only dates up to today are selectable
    if (showDatePicker) {
        // Preselects the stored date when the dialog opens. A blank value gives no selection, and
        // so does an unparseable one, because runCatching and the nullable parse result both fall
        // back to null.
        val initialMillis = remember(state.incorporationDate) {
            if (state.incorporationDate.isBlank()) null else runCatching { dateFormat.parse(state.incorporationDate)?.time }.getOrNull()
        }
        // The picker state is created when the dialog enters composition and discarded when it
        // closes. Each opening therefore starts again from initialMillis.
        val datePickerState = rememberDatePickerState(
            initialSelectedDateMillis = initialMillis,
            selectableDates = object : SelectableDates {
                // The picker passes each day as its UTC-midnight millis. Allowing values up to the
                // local end of today keeps today pickable and makes later days unselectable.
                override fun isSelectableDate(utcTimeMillis: Long): Boolean =
                    utcTimeMillis <= todayMillis
            },
        )
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        datePickerState.selectedDateMillis?.let { selected ->
                            onClearError("incorporationDate")
                            // Only a non-null selection is saved, formatted back to yyyy-MM-dd
                            // with the UTC formatter. With no selection, the confirm button just
                            // closes the dialog.
                            onStateChange(state.copy(incorporationDate = dateFormat.format(Date(selected))))
                        }
                        showDatePicker = false
                    },
                ) {
                    Text(stringResource(R.string.kyb_search_select_country))
                }
            },
            dismissButton = {
                TextButton(onClick = { showDatePicker = false }) {
                    // Cancel only closes the dialog, leaving the stored date unchanged.
                    Text(LocalContext.current.resources.getString(R.string.kyb_incorporation_date_cancel))
                }
            },
            colors = DatePickerDefaults.colors(containerColor = ThemeManager.background),
        ) {
            // Disabled days and years use the on-background color at reduced alpha. This is how
            // the days rejected by isSelectableDate appear.
            DatePicker(
                state = datePickerState,
                colors = DatePickerDefaults.colors(
                    containerColor = ThemeManager.background,
                    titleContentColor = ThemeManager.primary,
                    headlineContentColor = ThemeManager.primary,
                    weekdayContentColor = ThemeManager.secondary,
                    subheadContentColor = ThemeManager.secondary,
                    navigationContentColor = ThemeManager.primary,
                    yearContentColor = ThemeManager.onBackground,
                    disabledYearContentColor = ThemeManager.onBackground.copy(alpha = 0.38f),
                    currentYearContentColor = ThemeManager.panel,
                    selectedYearContentColor = ThemeManager.buttonText1,
                    selectedYearContainerColor = ThemeManager.panel,
                    dayContentColor = ThemeManager.onBackground,
                    disabledDayContentColor = ThemeManager.onBackground.copy(alpha = 0.38f),
                    selectedDayContentColor = ThemeManager.buttonText1,
                    selectedDayContainerColor = ThemeManager.panel,
                    todayContentColor = ThemeManager.panel,
                    todayDateBorderColor = ThemeManager.panel,
                    dividerColor = ThemeManager.secondary.copy(alpha = 0.2f),
                ),
            )
        }
    }
}
