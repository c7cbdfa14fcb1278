/*
 * Lists each document the session asks for, with its upload state and a button that opens the
 * system document picker. The picked document's id is held in state while the picker is open, so
 * the picker's result, which arrives in a separate callback, can be matched back to its document.
 * The upload then runs in the composition's coroutine scope through the upload manager, whose
 * state map drives each row.
 */
package me.didit.sdk.features.documentai.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.launch
import me.didit.sdk.R
import me.didit.sdk.features.documentai.DocumentAiUploadManager
import me.didit.sdk.models.session.DocumentAiDocument
import me.didit.sdk.ui.components.DOCUMENT_FILE_TYPES
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.SectionLabel
import me.didit.sdk.ui.components.StepPage
import me.didit.sdk.ui.components.StepText
import me.didit.sdk.ui.components.UploadState
import me.didit.sdk.ui.components.UploadStateText

/** Each document the session asks for, picked (an image or a PDF) with the system picker and uploaded by [uploadManager]. */
@Composable
fun DocumentAiStepView(
    uploadManager: DocumentAiUploadManager,
    documentAiDocuments: List<DocumentAiDocument>,
    totalSteps: Int,
    currentIndex: Int,
    onDismiss: (() -> Unit)?,
) {
    val scope = rememberCoroutineScope()
    // rememberSaveable keeps the id across activity recreation, so a result that returns after the
    // activity was rebuilt still finds its document.
    var pickingId by rememberSaveable { mutableStateOf<String?>(null) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val document = documentAiDocuments.firstOrNull { it.id == pickingId }
        // A cancelled pick gives a null uri, and an id no longer in the list gives no document;
        // either way nothing is uploaded. The whole list is passed so the manager can tell when
        // every document is done.
        if (uri != null && document != null) scope.launch { uploadManager.upload(document, uri, documentAiDocuments) }
    }
    StepPage(currentIndex, totalSteps, onDismiss, stringResource(R.string.steps_document_ai_title)) {
        StepText(stringResource(R.string.steps_document_ai_message))
        documentAiDocuments.forEach { document ->
            val state = uploadManager.states[document.id] ?: UploadState.IDLE
            SectionLabel(document.name.orEmpty())
            UploadStateText(state)
            if (state != UploadState.DONE) {
                val pick = { pickingId = document.id; picker.launch(DOCUMENT_FILE_TYPES) }
                // The button is hidden once the document is DONE, and takes false as its last
                // argument while it is UPLOADING; after FAILED it is offered again, so picking a
                // file again retries.
                PrimaryButton(stringResource(R.string.steps_choose_file), pick, Modifier.fillMaxWidth(), state != UploadState.UPLOADING)
            }
        }
    }
}
