/*
 * Draws a full-width, centered sandbox caption in black on an amber background.
 */
package me.didit.sdk.features.sandbox.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography

/** A strip saying the session is a sandbox session; nothing for a real one. */
@Composable
fun SandboxBanner() {
    // Only an explicit true shows the strip; missing step data or a null flag reads as a real
    // session and draws nothing.
    if (DiditSdk.getSessionStepData()?.isSandbox != true) return
    Text(
        text = stringResource(R.string.sandbox_banner),
        style = DiditTypography.caption,
        color = Color.Black,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().background(Color(0xFFFFC107)).padding(DiditDimensions.spacingXS),
    )
}
