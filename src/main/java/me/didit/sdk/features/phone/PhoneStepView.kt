/*
 * Collects a phone number as a country calling code plus national digits and runs it through the
 * shared CodeVerificationStep. That step sends the number, checks the code the user types, and
 * reports through onCodeSent, onVerified or onError. The country list holds the ISO countries that
 * CountryUtils maps to a calling code. A modal PhoneCountryPicker, shown while picking is true,
 * replaces the chosen country and closes itself.
 */
package me.didit.sdk.features.phone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import me.didit.sdk.R
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.features.phone.components.PhoneCountryPicker
import me.didit.sdk.models.PhoneVerifyRequest
import me.didit.sdk.models.VerifyCodeRequest
import me.didit.sdk.ui.components.CodeVerificationStep
import me.didit.sdk.ui.components.StepField
import me.didit.sdk.ui.theme.DiditDimensions
import java.util.Locale

/** The number is sent as "+", the calling code of the country picked (at first the device's), the digits entered. */
@Composable
fun PhoneStepView(
    totalSteps: Int,
    currentIndex: Int,
    onDismiss: (() -> Unit)?,
    onCodeSent: () -> Unit,
    onVerified: () -> Unit,
    onError: () -> Unit,
) {
    // Built once per composition lifetime; countries with no calling code are left out.
    val countries = remember { Locale.getISOCountries().filter { CountryUtils.alpha2ToCallingCode(it) != null } }
    // Starts from the device locale's country when it is in the list, and from "US" otherwise, for
    // example when the locale has no country. rememberSaveable keeps both the choice and the
    // number across configuration changes.
    var country by rememberSaveable { mutableStateOf(Locale.getDefault().country.takeIf { it in countries } ?: "US") }
    var number by rememberSaveable { mutableStateOf("") }
    var picking by remember { mutableStateOf(false) }
    val prefix = "+" + CountryUtils.alpha2ToCallingCode(country)
    CodeVerificationStep(
        totalSteps, currentIndex, onDismiss,
        title = stringResource(R.string.steps_phone_title),
        canSend = number.isNotBlank(),
        send = { sendPhoneCode(PhoneVerifyRequest(prefix + number.filter(Char::isDigit))) },
        check = { checkPhoneCode(VerifyCodeRequest(it)) },
        onCodeSent, onVerified, onError,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM)) {
            OutlinedButton(onClick = { picking = true }) { Text(prefix) }
            StepField(number, { number = it }, stringResource(R.string.steps_phone_label), KeyboardType.Phone, Modifier.weight(1f))
        }
        // Both choosing a country and dismissing reset picking, which removes the dialog.
        if (picking) {
            PhoneCountryPicker(countries, country, onSelect = { country = it; picking = false }, onDismiss = { picking = false })
        }
    }
}
