/*
 * Shared Compose building blocks for the SDK's screens: a themed full-screen container, a "step
 * of" header with an optional close button, text, divider and button styles, a flag emoji, and two
 * larger pieces. FlowScreen stacks ScreenContainer, an optional header, a weighted body column and
 * a bottom column of buttons that ends with PoweredByView, so the buttons stay at the bottom of
 * the screen. SearchableListDialog keeps its search text in remembered state and filters the items
 * by their label each time it recomposes. Colors, text styles and spacing are read from
 * ThemeManager, DiditTypography and DiditDimensions.
 */
package me.didit.sdk.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import me.didit.sdk.R
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/** A full-screen page on the theme's background. */
@Composable
fun ScreenContainer(content: @Composable () -> Unit) {
    // Box stacks its children on top of each other, so callers that need a vertical layout pass a
    // Column as content.
    Box(Modifier.fillMaxSize().background(ThemeManager.background)) { content() }
}

/** [currentStep] counts from 1. */
@Composable
fun FeatureStepsHeader(currentStep: Int, totalSteps: Int, onClose: (() -> Unit)?) {
    // The row has the same fixed height as PrimaryButton, with horizontal padding only.
    Row(
        modifier = Modifier.fillMaxWidth().height(DiditDimensions.buttonHeightMax).padding(horizontal = DiditDimensions.spacingLG),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The string resource gets currentStep and totalSteps as its two arguments, so callers
        // holding a 0-based index pass index + 1. Weight 1f gives the label all the width the
        // close button leaves, which keeps the button at the right edge.
        Text(
            text = stringResource(R.string.core_step_of, currentStep, totalSteps),
            style = DiditTypography.caption,
            color = ThemeManager.secondary,
            modifier = Modifier.weight(1f),
        )
        // A null onClose leaves out the close button, and the label fills the row alone.
        if (onClose != null) {
            IconButton(onClick = onClose) {
                Icon(Icons.Default.Close, contentDescription = stringResource(R.string.core_close), tint = ThemeManager.primary)
            }
        }
    }
}

@Composable
fun SectionLabel(text: String) {
    Text(text = text, style = DiditTypography.caption, color = ThemeManager.secondary)
}

@Composable
fun ButtonSeparator() {
    HorizontalDivider(color = ThemeManager.panel)
}

@Composable
fun PrimaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    // The caller's modifier comes first and the fixed height is added after it, so the caller sets
    // the width (usually fillMaxWidth). Only the enabled colors are overridden; a disabled button
    // keeps ButtonDefaults' disabled colors.
    Button(
        onClick = onClick,
        modifier = modifier.height(DiditDimensions.buttonHeightMax),
        enabled = enabled,
        shape = RoundedCornerShape(ThemeManager.radiusButton),
        colors = ButtonDefaults.buttonColors(containerColor = ThemeManager.button1, contentColor = ThemeManager.buttonText1),
    ) {
        Text(text = text, style = DiditTypography.body)
    }
}

@Composable
fun PoweredByView() {
    Text(text = stringResource(R.string.core_powered_by), style = DiditTypography.caption, color = ThemeManager.surface1)
}

/** The flag of the country with this lowercase ISO alpha-2 code. */
@Composable
fun RemoteFlagView(alpha2Code: String, size: Dp) {
    // The flag emoji: each letter as its regional indicator symbol.
    val flag = alpha2Code.uppercase().filter { it in 'A'..'Z' }.map { String(Character.toChars(0x1F1E6 + (it - 'A'))) }.joinToString("")
    // The font size is the Dp size converted to sp with the current density, so the emoji scales
    // with its box. A code with no letters A to Z gives an empty text.
    Text(text = flag, fontSize = with(LocalDensity.current) { size.toSp() }, modifier = Modifier.size(size))
}

/** A screen: optional header, title, body lines and [content], then its buttons at the bottom. */
@Composable
internal fun FlowScreen(
    title: String,
    lines: List<String>,
    modifier: Modifier = Modifier,
    header: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit = {},
    buttons: @Composable () -> Unit,
) {
    ScreenContainer {
        // The caller's modifier goes on the outer column, around the header, body and buttons.
        Column(modifier.fillMaxSize()) {
            header?.invoke()
            // Weight 1f gives the body all the height that the header and the button column leave,
            // which pushes the buttons to the bottom.
            Column(
                Modifier.weight(1f).fillMaxWidth().padding(DiditDimensions.spacingLG),
                verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
            ) {
                Text(title, style = DiditTypography.title, color = ThemeManager.primary)
                // Each line is a separate Text, spaced spacingMD apart like the other children.
                lines.forEach { Text(it, style = DiditTypography.body, color = ThemeManager.secondary) }
                content()
            }
            // The caller's buttons come first, and PoweredByView is added after them as the last
            // item.
            Column(
                Modifier.fillMaxWidth().padding(DiditDimensions.spacingLG),
                verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
            ) {
                buttons()
                PoweredByView()
            }
        }
    }
}

/**
 * A dialog list of [items], highlighting the one [isSelected] accepts; picking one reports it and
 * closes the dialog. With a [searchHint], a search field filters them by [label]. [leading] and
 * [trailing] decorate each row.
 */
@Composable
internal fun <T> SearchableListDialog(
    items: List<T>,
    label: (T) -> String,
    isSelected: (T) -> Boolean,
    onSelect: (T) -> Unit,
    onDismiss: () -> Unit,
    searchHint: String? = null,
    leading: @Composable (T) -> Unit = {},
    trailing: @Composable (T) -> Unit = {},
) {
    // The query starts empty and survives recomposition. An empty query matches every item,
    // because contains("") is true.
    var query by remember { mutableStateOf("") }
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(ThemeManager.radiusButton), color = ThemeManager.background) {
            Column(Modifier.padding(DiditDimensions.spacingLG), verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM)) {
                // Without a searchHint no field is shown, the query stays empty and the list is
                // not filtered.
                if (searchHint != null) {
                    OutlinedTextField(
                        value = query,
                        onValueChange = { query = it },
                        placeholder = { Text(searchHint) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // The 400.dp cap keeps a long list inside the dialog, where it scrolls.
                LazyColumn(Modifier.heightIn(max = 400.dp)) {
                    // Filtering is a case-insensitive substring test on the trimmed query. For
                    // example, " fra " becomes "fra" and matches a label "France".
                    items(items.filter { label(it).contains(query.trim(), ignoreCase = true) }) { item ->
                        val selected = isSelected(item)
                        // A click calls onSelect and then onDismiss, so the choice is reported
                        // before the dialog closes. The selected row is drawn on surface2.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .selectable(selected = selected, onClick = { onSelect(item); onDismiss() })
                                .background(if (selected) ThemeManager.surface2 else ThemeManager.background)
                                .padding(DiditDimensions.spacingMD),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
                        ) {
                            leading(item)
                            // Weight 1f lets the label take the free width, which pushes the
                            // trailing content to the row's end.
                            Text(label(item), style = DiditTypography.body, color = ThemeManager.primary, modifier = Modifier.weight(1f))
                            trailing(item)
                        }
                    }
                }
            }
        }
    }
}
