/*
 * Callback that opens the country selector only when country selection is needed.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.runtime.MutableState

internal class ShowCountrySelectorIfNeeded(
    private val needsCountrySelection: Boolean,
    private val showCountrySelector: MutableState<Boolean>,
) : () -> Unit {
    /**
     * When selection isn't needed, the flag is left unchanged rather than set to false.
     */
    override fun invoke() { if (needsCountrySelection) showCountrySelector.value = true }
}
