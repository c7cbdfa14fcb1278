/*
 * Callback that closes the country selector by setting its shared visibility flag to false.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.runtime.MutableState

internal class HideCountrySelector(private val showCountrySelector: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showCountrySelector.value = false }
}
