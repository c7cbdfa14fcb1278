/*
 * Only sets the manager's onComplete to a DocumentAiCompleteLambda for the coordinator; unlike
 * startFace, it reads no step data and starts nothing.
 */
package me.didit.sdk.ui

import me.didit.sdk.features.documentai.DocumentAiUploadManager
import me.didit.sdk.ui.flow.VerificationCoordinator

/**
 * Wire the DocumentAiUploadManager callbacks.
 */
internal suspend fun startDocumentAi(manager: DocumentAiUploadManager, coordinator: VerificationCoordinator) {
    manager.onComplete = DocumentAiCompleteLambda(coordinator)
}
