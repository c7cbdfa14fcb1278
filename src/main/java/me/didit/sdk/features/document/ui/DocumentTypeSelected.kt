/*
 * Callback that writes the chosen document type into shared Compose state; each later choice
 * replaces the earlier one.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.runtime.MutableState
import me.didit.sdk.models.DocumentType

internal class DocumentTypeSelected(private val selectedDocument: MutableState<DocumentType?>) : (DocumentType) -> Unit {
    override fun invoke(documentType: DocumentType) { selectedDocument.value = documentType }
}
