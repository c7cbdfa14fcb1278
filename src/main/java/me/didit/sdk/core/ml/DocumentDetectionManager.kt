package me.didit.sdk.core.ml

class DocumentDetectionManager {
    fun cleanup() {
        TODO("owned by a later issue")
    }
}
