// Stand-in for reading a passport's NFC chip, which needs a device that this build can't have:
// the step says so and skips at the backend. See the README.
package me.didit.sdk.core.nfc

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.launch
import me.didit.sdk.R
import me.didit.sdk.core.network.callApi
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.StepErrorText
import me.didit.sdk.ui.components.StepPage
import me.didit.sdk.ui.components.StepText

object NfcStepRegistry {
    /** This build has no NFC reader: the screen says so, and its button skips the step at the backend. */
    @Composable
    fun Render(currentIndex: Int, totalSteps: Int, onDismiss: (() -> Unit)?, onFinished: () -> Unit) {
        val scope = rememberCoroutineScope()
        var busy by remember { mutableStateOf(false) }
        var failed by remember { mutableStateOf(false) }
        StepPage(currentIndex, totalSteps, onDismiss, stringResource(R.string.steps_nfc_title)) {
            StepText(stringResource(R.string.steps_nfc_message))
            if (failed) StepErrorText(stringResource(R.string.steps_failed))
            val skip: () -> Unit = {
                busy = true
                failed = false
                scope.launch {
                    try {
                        callApi { skipNfc() }
                        onFinished()
                    } catch (e: Exception) {
                        failed = true
                    }
                    busy = false
                }
            }
            PrimaryButton(stringResource(R.string.steps_nfc_skip), skip, Modifier.fillMaxWidth(), !busy)
        }
    }
}
