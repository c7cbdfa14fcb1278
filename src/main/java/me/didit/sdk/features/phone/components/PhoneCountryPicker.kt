package me.didit.sdk.features.phone.components

import androidx.compose.foundation.background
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
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager
import java.util.Locale

/** Picks a phone country; [countries] and the selection are ISO alpha-2 codes. Picking one also closes it. */
@Composable
fun PhoneCountryPicker(countries: List<String>, selectedAlpha2Code: String, onSelect: (String) -> Unit, onDismiss: () -> Unit) {
    var query by remember { mutableStateOf("") }
    // Name and calling code of each country, sorted by name; codes with no calling code are left out.
    val rows = remember(countries) {
        countries.mapNotNull { code ->
            CountryUtils.alpha2ToCallingCode(code)?.let { Triple(code, Locale("", code).displayCountry, it) }
        }.sortedBy { it.second }
    }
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
                    items(rows.filter { it.second.contains(query.trim(), ignoreCase = true) }) { (code, name, callingCode) ->
                        val selected = code.equals(selectedAlpha2Code, ignoreCase = true)
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .selectable(selected = selected, onClick = { onSelect(code); onDismiss() })
                                .background(if (selected) ThemeManager.surface2 else ThemeManager.background)
                                .padding(DiditDimensions.spacingMD),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
                        ) {
                            RemoteFlagView(alpha2Code = code.lowercase(), size = 24.dp)
                            Text(name, style = DiditTypography.body, color = ThemeManager.primary, modifier = Modifier.weight(1f))
                            Text("+$callingCode", style = DiditTypography.body, color = ThemeManager.secondary)
                        }
                    }
                }
            }
        }
    }
}
