package me.didit.sdk.features.documentai.ui

import androidx.compose.runtime.Composable
import me.didit.sdk.features.documentai.DocumentAiUploadManager
import me.didit.sdk.models.session.DocumentAiDocument

@Composable
fun DocumentAiStepView(
    uploadManager: DocumentAiUploadManager,
    documentAiDocuments: List<DocumentAiDocument>,
    totalSteps: Int,
    currentIndex: Int,
    onDismiss: (() -> Unit)?,
) {
    TODO("owned by a later issue")
}
