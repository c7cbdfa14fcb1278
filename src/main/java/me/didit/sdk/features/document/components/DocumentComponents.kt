package me.didit.sdk.features.document.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.models.Country
import me.didit.sdk.models.DocumentType
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.components.SearchableListDialog
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/** A searchable country list; the highlighted row is [selectedCountry], else [preselectedCountry]. */
@Composable
fun CountrySelectionModal(
    countries: List<Country>,
    selectedCountry: Country?,
    preselectedCountry: Country? = null,
    onSelect: (Country) -> Unit,
    onDismiss: () -> Unit,
) {
    val highlighted = selectedCountry ?: preselectedCountry
    SearchableListDialog(
        items = countries,
        label = { it.name },
        isSelected = { it == highlighted },
        onSelect = onSelect,
        onDismiss = onDismiss,
        searchHint = stringResource(R.string.core_search_country),
        leading = { RemoteFlagView(alpha2Code = it.alpha2Code.lowercase(), size = 24.dp) },
    )
}

@Composable
fun DocumentSelectorCard(documentType: DocumentType, isSelected: Boolean, countryCode: String?, onClick: () -> Unit) {
    val name = when (documentType) {
        DocumentType.PASSPORT -> R.string.core_document_passport
        DocumentType.IDENTITY_CARD -> R.string.core_document_identity_card
        DocumentType.DRIVERS_LICENSE -> R.string.core_document_drivers_license
        DocumentType.RESIDENCE_PERMIT -> R.string.core_document_residence_permit
    }
    val shape = RoundedCornerShape(ThemeManager.radiusButton)
    Text(
        text = stringResource(name),
        style = DiditTypography.body,
        color = ThemeManager.primary,
        modifier = Modifier
            .fillMaxWidth()
            .border(BorderStroke(if (isSelected) 2.dp else 1.dp, if (isSelected) ThemeManager.button1 else ThemeManager.panel), shape)
            .selectable(selected = isSelected, onClick = onClick)
            .padding(DiditDimensions.spacingLG),
    )
}

@Composable
fun SelectedCountryView(country: Country?, showChevron: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, ThemeManager.panel, RoundedCornerShape(ThemeManager.radiusButton))
            .clickable(onClick = onClick)
            .padding(DiditDimensions.spacingLG),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
    ) {
        country?.let { RemoteFlagView(alpha2Code = it.alpha2Code.lowercase(), size = 24.dp) }
        Text(country?.name.orEmpty(), style = DiditTypography.body, color = ThemeManager.primary, modifier = Modifier.weight(1f))
        if (showChevron) Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = ThemeManager.secondary)
    }
}
