package me.didit.sdk.features.phone.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.components.SearchableListDialog
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager
import java.util.Locale

/** Picks a phone country; [countries] and the selection are ISO alpha-2 codes. Picking one also closes it. */
@Composable
fun PhoneCountryPicker(countries: List<String>, selectedAlpha2Code: String, onSelect: (String) -> Unit, onDismiss: () -> Unit) {
    // Name and calling code of each country, sorted by name; codes with no calling code are left out.
    val rows = remember(countries) {
        countries.mapNotNull { code ->
            CountryUtils.alpha2ToCallingCode(code)?.let { Triple(code, Locale("", code).displayCountry, it) }
        }.sortedBy { it.second }
    }
    SearchableListDialog(
        items = rows,
        label = { it.second },
        isSelected = { it.first.equals(selectedAlpha2Code, ignoreCase = true) },
        onSelect = { onSelect(it.first) },
        onDismiss = onDismiss,
        searchHint = stringResource(R.string.core_search_country),
        leading = { RemoteFlagView(alpha2Code = it.first.lowercase(), size = 24.dp) },
        trailing = { Text("+${it.third}", style = DiditTypography.body, color = ThemeManager.secondary) },
    )
}
