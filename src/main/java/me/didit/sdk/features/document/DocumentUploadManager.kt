package me.didit.sdk.features.document

/** Sends the images of a document's sides to the backend. */
class DocumentUploadManager {
    fun reset() {
        TODO("owned by a later issue")
    }
}
