/*
 * Callback that stores the chosen country in shared Compose state, so anything reading that state
 * recomposes.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.runtime.MutableState
import me.didit.sdk.models.Country

internal class CountrySelected(private val selectedCountry: MutableState<Country?>) : (Country) -> Unit {
    override fun invoke(country: Country) { selectedCountry.value = country }
}
