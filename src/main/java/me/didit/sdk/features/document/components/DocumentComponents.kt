package me.didit.sdk.features.document.components

import androidx.compose.runtime.Composable
import me.didit.sdk.models.Country
import me.didit.sdk.models.DocumentType

@Composable
fun CountrySelectionModal(
    countries: List<Country>,
    selectedCountry: Country?,
    preselectedCountry: Country? = null,
    onSelect: (Country) -> Unit,
    onDismiss: () -> Unit,
) {
    TODO("owned by a later issue")
}

@Composable
fun DocumentSelectorCard(documentType: DocumentType, isSelected: Boolean, countryCode: String?, onClick: () -> Unit) {
    TODO("owned by a later issue")
}

@Composable
fun SelectedCountryView(country: Country?, showChevron: Boolean, onClick: () -> Unit) {
    TODO("owned by a later issue")
}
