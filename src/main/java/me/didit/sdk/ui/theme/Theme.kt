/*
 * Fixed design values for the SDK's screens: colors, text styles and spacing, read directly by the
 * composables, plus CameraSystemBarOverride for camera screens. There is no dark variant, and
 * nothing here changes at runtime. The override saves the system bar appearance, switches to light
 * icons while it is enabled, and puts the saved values back when it is disposed.
 */
package me.didit.sdk.ui.theme

import android.app.Activity
import android.content.ContextWrapper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat

/** The SDK's one light theme. */
object ThemeManager {
    val primary = Color(0xFF111827)
    val secondary = Color(0xFF4B5563)
    val surface1 = Color(0xFF6B7280)
    val surface2 = Color(0xFFF3F4F6)
    val button1 = Color(0xFF2563EB)
    val buttonText1 = Color.White
    val pillText = Color(0xFF111827)
    val placeholder = Color(0xFF9CA3AF)
    val background = Color.White
    val onBackground = Color(0xFF111827)
    val panel = Color(0xFFE5E7EB)
    val radiusButton = 12.dp
}

object DiditTypography {
    val title = TextStyle(fontSize = 24.sp, fontWeight = FontWeight.Bold)
    val headline = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
    val body = TextStyle(fontSize = 16.sp)
    val caption = TextStyle(fontSize = 12.sp)
}

object DiditDimensions {
    val spacingXS = 4.dp
    val spacingSM = 8.dp
    val spacingMD = 12.dp
    val spacingLG = 16.dp
    val spacingXL = 24.dp
    val buttonHeightMax = 52.dp
}

/** While [enabled], the activity's system bars draw light icons on dark; restored on dispose. */
@Composable
fun CameraSystemBarOverride(enabled: Boolean) {
    // LocalContext can be a ContextWrapper, so the loop unwraps base contexts until it reaches an
    // Activity. If no Activity is found, the function returns and has no effect.
    var context = LocalContext.current
    while (context !is Activity && context is ContextWrapper) context = context.baseContext
    val activity = context as? Activity ?: return
    // The effect is keyed on activity and enabled. Toggling enabled disposes the old effect, which
    // restores the saved flags, and then runs a new one.
    DisposableEffect(activity, enabled) {
        val controller = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        // The current appearance is read before any change, so onDispose can restore exactly what
        // was there.
        val lightStatus = controller.isAppearanceLightStatusBars
        val lightNavigation = controller.isAppearanceLightNavigationBars
        // When enabled is false nothing is changed, and disposing writes back the same values it
        // read.
        if (enabled) {
            controller.isAppearanceLightStatusBars = false
            controller.isAppearanceLightNavigationBars = false
        }
        onDispose {
            controller.isAppearanceLightStatusBars = lightStatus
            controller.isAppearanceLightNavigationBars = lightNavigation
        }
    }
}
