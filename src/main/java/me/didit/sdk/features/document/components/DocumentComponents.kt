package me.didit.sdk.features.document.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import me.didit.sdk.R
import me.didit.sdk.models.Country
import me.didit.sdk.models.DocumentType
import me.didit.sdk.ui.components.RemoteFlagView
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
    var query by remember { mutableStateOf("") }
    val highlighted = selectedCountry ?: preselectedCountry
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(ThemeManager.radiusButton), color = ThemeManager.background) {
            Column(Modifier.padding(DiditDimensions.spacingLG), verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM)) {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    placeholder = { Text(stringResource(R.string.core_search_country)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                LazyColumn(Modifier.heightIn(max = 400.dp)) {
                    items(countries.filter { it.name.contains(query.trim(), ignoreCase = true) }) { country ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .selectable(selected = country == highlighted, onClick = { onSelect(country) })
                                .background(if (country == highlighted) ThemeManager.surface2 else ThemeManager.background)
                                .padding(DiditDimensions.spacingMD),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
                        ) {
                            RemoteFlagView(alpha2Code = country.alpha2Code.lowercase(), size = 24.dp)
                            Text(country.name, style = DiditTypography.body, color = ThemeManager.primary)
                        }
                    }
                }
            }
        }
    }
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
