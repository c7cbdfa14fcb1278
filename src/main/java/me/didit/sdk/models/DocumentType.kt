/*
 * Maps the document types the SDK handles to the backend's names for them.
 */
package me.didit.sdk.models

enum class DocumentType(val apiString: String) {
    PASSPORT("passport"),
    IDENTITY_CARD("identity_card"),
    DRIVERS_LICENSE("driving_license"),
    RESIDENCE_PERMIT("residence_permit");

    companion object {
        /**
         * Exact match only; unknown names give null, and enabledDocuments drops them.
         */
        fun fromApiString(value: String): DocumentType? = entries.firstOrNull { it.apiString == value }
    }
}
