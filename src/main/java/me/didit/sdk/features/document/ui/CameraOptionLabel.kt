/*
 * Renders a camera option's label as a composable lambda and highlights it when it is the selected
 * camera.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import me.didit.sdk.features.document.camera.CameraOption
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

internal class CameraOptionLabel(
    private val option: CameraOption,
    private val selectedCamera: CameraOption?,
) : @Composable () -> Unit {
    /**
     * Options match by id, not by identity; a null selectedCamera highlights no option.
     */
    @Composable
    override fun invoke() { Text(text = option.label, color = if (option.id == selectedCamera?.id) ThemeManager.button1 else ThemeManager.primary, style = DiditTypography.body) }
}
