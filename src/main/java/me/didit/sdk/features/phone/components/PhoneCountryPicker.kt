package me.didit.sdk.features.phone.components

import androidx.compose.runtime.Composable

/** Picks a phone country; [countries] and the selection are ISO alpha-2 codes. */
@Composable
fun PhoneCountryPicker(countries: List<String>, selectedAlpha2Code: String, onSelect: (String) -> Unit, onDismiss: () -> Unit) {
    TODO("owned by a later issue")
}
