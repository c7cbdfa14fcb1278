package me.didit.sdk.features.kyb.components

import android.util.Patterns
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.features.kyb.isUSCountry
import me.didit.sdk.ui.theme.ThemeManager
import java.util.LinkedHashMap
import java.util.Locale

/** Canonical order of the validated fields. */
val VALIDATION_FIELD_ORDER: List<String> = listOf(
    "companyName", "registrationNumber", "taxNumber", "countryCode",
    "region", "incorporationDate", "legalAddress", "email"
)

private val COMMON_CURRENCIES = listOf(
    "USD", "EUR", "GBP", "CHF", "JPY", "CNY", "CAD", "AUD", "SGD", "HKD",
    "SEK", "NOK", "DKK", "NZD", "ZAR", "BRL", "MXN", "INR", "KRW", "AED"
)

/** Compute the first field-error's field id in canonical order. */
fun firstErrorField(errors: Map<String, String>): String? {
    // Map order is ignored; keys outside VALIDATION_FIELD_ORDER are never returned, and an empty
    // map gives null.
    VALIDATION_FIELD_ORDER.forEach { field -> if (errors.containsKey(field)) return field }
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
    // Insertion order here differs from VALIDATION_FIELD_ORDER, so callers wanting the first error
    // should use firstErrorField rather than iterate this map.
    val errors = LinkedHashMap<String, String>()
    if (values.companyName.isBlank()) errors["companyName"] = requiredMsg("Legal company name")
    if (values.countryCode.isBlank()) errors["countryCode"] = requiredMsg("Country")
    if (values.incorporationDate.isBlank()) errors["incorporationDate"] = requiredMsg("Date of incorporation")
    if (values.legalAddress.isBlank()) errors["legalAddress"] = requiredMsg("Legal address")
    if (values.registrationNumber.isBlank()) errors["registrationNumber"] = requiredMsg("Registration number")
    // Region is required only when isUSCountry accepts the country code; otherwise a blank region
    // passes.
    if (isUSCountry(values.countryCode) && values.region.isBlank()) errors["region"] = requiredMsg("Region")
    val email = values.email.trim()
    // Email is optional: blank or whitespace-only input adds no error, and surrounding spaces are
    // trimmed before matching.
    if (email.isNotEmpty()) {
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) errors["email"] = invalidEmailMsg
    }
    return errors
}

/**
 * Uppercasing uses Locale.ROOT so labels do not change with the device locale's casing rules.
 */
@Composable
private fun FieldLabel(text: String, required: Boolean = false) {
    // Uppercase label, color surface-1.
    val upper = text.uppercase(Locale.ROOT)
    // Only the appended " *" gets the red span; the label text keeps surface1.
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

@Composable
private fun FieldError(error: String?) {
    // A null error renders nothing and takes no space; an empty string still renders a padded
    // line.
    if (error != null) {
        Text(
            text = error,
            color = Color(0xFFEF4444),
            fontSize = 12.sp,
            modifier = Modifier.padding(start = 8.dp, top = 4.dp)
        )
    }
}
