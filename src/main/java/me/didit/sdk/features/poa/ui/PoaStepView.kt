/*
 * Shows the proof-of-address page: a message, the upload's state and a button that opens the
 * system document picker. A picked URI starts PoaCoordinator.upload in this view's coroutine
 * scope. The view reads the coordinator's Compose state, so it redraws as the upload moves from
 * uploading to done or failed.
 */
package me.didit.sdk.features.poa.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.launch
import me.didit.sdk.R
import me.didit.sdk.features.poa.PoaCoordinator
import me.didit.sdk.ui.components.DOCUMENT_FILE_TYPES
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.StepPage
import me.didit.sdk.ui.components.StepText
import me.didit.sdk.ui.components.UploadState
import me.didit.sdk.ui.components.UploadStateText

/** The user picks the document (an image or a PDF) with the system picker; [coordinator] uploads it. */
@Composable
fun PoaStepView(coordinator: PoaCoordinator, totalSteps: Int, currentIndex: Int, onDismiss: (() -> Unit)?, onFinished: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A cancelled pick yields null, and nothing is uploaded.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { coordinator.upload(context, uri) }
    }
    StepPage(currentIndex, totalSteps, onDismiss, stringResource(R.string.steps_poa_title)) {
        StepText(stringResource(R.string.steps_poa_message))
        UploadStateText(coordinator.state)
        // The button is disabled only while uploading, so after a failure or a finished upload the
        // user can pick another file.
        PrimaryButton(
            stringResource(R.string.steps_choose_file),
            { picker.launch(DOCUMENT_FILE_TYPES) },
            Modifier.fillMaxWidth(),
            coordinator.state != UploadState.UPLOADING,
        )
    }
}
