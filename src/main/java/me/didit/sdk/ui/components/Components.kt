package me.didit.sdk.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp

@Composable
fun ScreenContainer(content: @Composable () -> Unit) {
    TODO("owned by a later issue")
}

/** [currentStep] counts from 1. */
@Composable
fun FeatureStepsHeader(currentStep: Int, totalSteps: Int, onClose: (() -> Unit)?) {
    TODO("owned by a later issue")
}

@Composable
fun SectionLabel(text: String) {
    TODO("owned by a later issue")
}

@Composable
fun ButtonSeparator() {
    TODO("owned by a later issue")
}

@Composable
fun PrimaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    TODO("owned by a later issue")
}

@Composable
fun PoweredByView() {
    TODO("owned by a later issue")
}

/** The flag of the country with this lowercase ISO alpha-2 code. */
@Composable
fun RemoteFlagView(alpha2Code: String, size: Dp) {
    // The flag emoji: each letter as its regional indicator symbol.
    val flag = alpha2Code.uppercase().filter { it in 'A'..'Z' }.map { String(Character.toChars(0x1F1E6 + (it - 'A'))) }.joinToString("")
    Text(text = flag, fontSize = with(LocalDensity.current) { size.toSp() }, modifier = Modifier.size(size))
}
