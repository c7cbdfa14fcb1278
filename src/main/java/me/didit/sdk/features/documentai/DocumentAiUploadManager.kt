package me.didit.sdk.features.documentai

import android.content.Context
import me.didit.sdk.models.session.SessionCurrentStep

class DocumentAiUploadManager(private val context: Context) {
    var onComplete: (SessionCurrentStep) -> Unit = {}
}
