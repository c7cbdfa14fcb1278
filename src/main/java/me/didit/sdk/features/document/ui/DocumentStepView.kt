/*
 * Shows the document verification screen that matches the coordinator's current screen and sends
 * each user action back to the coordinator. The composable collects four coordinator state flows
 * (screen, country code, document type, captured image), so any change in them recomposes it and
 * may switch branches. Upload and camera-scan permissions come from the SDK's session step data,
 * which is read once. The coordinator owns all navigation and completion; this view holds no state
 * of its own beyond the remembered values.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import me.didit.sdk.DiditSdk
import me.didit.sdk.features.document.DocumentCoordinator
import me.didit.sdk.features.document.DocumentScreen
import me.didit.sdk.models.Country
import me.didit.sdk.models.session.ImageCaptureMethod
import me.didit.sdk.models.session.SessionCurrentStep

/**
 * Top-level document verification view that routes to all 4 document screens.
 */
@Composable
fun DocumentStepView(
    coordinator: DocumentCoordinator,
    totalFeatures: Int,
    currentFeatureIndex: Int,
    onClose: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    onComplete: () -> Unit,
) {
    // Each collected value is read through a delegate, so a new emission from any of these flows
    // recomposes this function.
    val screen by coordinator.currentScreen.collectAsState()
    val countryCode by coordinator.selectedCountryCode.collectAsState()
    val documentType by coordinator.selectedDocumentType.collectAsState()
    val capturedDocument by coordinator.capturedDocument.collectAsState()

    // Recomputed only when the country code changes; a null code gives a null country.
    val country = remember(countryCode) {
        countryCode?.let { Country.from(it) }
    }

    // Without session data only camera scanning is allowed
    val data = remember { DiditSdk.sessionStepData }
    // Example: with allowed methods [CAMERA_SCAN], upload is false and scan is true; with no
    // session data, upload is false and scan is true; with an empty list, both are false.
    val allowsUpload = data?.imageCaptureMethodsAllowed
        ?.contains(ImageCaptureMethod.UPLOAD) ?: false
    val allowsCameraScan = data?.imageCaptureMethodsAllowed
        ?.contains(ImageCaptureMethod.CAMERA_SCAN) ?: true

    when (screen) {
        DocumentScreen.SELECT -> {
            DocumentSelectionScreen(
                coordinator = coordinator,
                totalFeatures = totalFeatures,
                currentFeatureIndex = currentFeatureIndex,
                onClose = onClose,
                modifier = modifier,
            )
        }

        // The front and back capture branches differ only in the side and in what skipping the
        // quality check does: front calls didCaptureFront, while back only resets the upload
        // manager.
        DocumentScreen.FRONT_SCAN -> {
            DocumentCaptureScreen(
                side = DocumentCaptureSide.FRONT,
                country = country,
                documentType = documentType,
                uploadManager = coordinator.uploadManager,
                allowsUpload = allowsUpload,
                modifier = modifier,
                onGoBack = { coordinator.goBack() },
                onUploadInstead = { coordinator.uploadInstead() },
                onDidCaptureForReview = { coordinator.didCaptureForReview(it) },
                onComplete = { response -> coordinator.complete(response) },
                onStopWorkflow = { nextStep -> coordinator.complete(nextStep) },
                onSkipQualityCheck = { coordinator.didCaptureFront() },
            )
        }

        // The back side skips the quality check by resetting the upload manager rather than
        // advancing the coordinator.
        DocumentScreen.BACK_SCAN -> {
            DocumentCaptureScreen(
                side = DocumentCaptureSide.BACK,
                country = country,
                documentType = documentType,
                uploadManager = coordinator.uploadManager,
                allowsUpload = allowsUpload,
                modifier = modifier,
                onGoBack = { coordinator.goBack() },
                onUploadInstead = { coordinator.uploadInstead() },
                onDidCaptureForReview = { coordinator.didCaptureForReview(it) },
                onComplete = { response -> coordinator.complete(response) },
                onStopWorkflow = { nextStep -> coordinator.complete(nextStep) },
                onSkipQualityCheck = { coordinator.uploadManager.reset() },
            )
        }

        // One branch serves both quality-check screens; the side is worked out from which enum
        // value is active.
        DocumentScreen.FRONT_QUALITY_CHECK, DocumentScreen.BACK_QUALITY_CHECK -> {
            val side = if (screen == DocumentScreen.FRONT_QUALITY_CHECK)
                DocumentCaptureSide.FRONT else DocumentCaptureSide.BACK

            // Copying into a local value lets the null check smart-cast it, which a delegated
            // property does not allow.
            val capturedImage = capturedDocument
            if (capturedImage != null) {
                // The quality-check and upload screens receive the feature index plus one (index 0
                // is shown as 1), while the capture screens get no index.
                DocumentQualityCheckScreen(
                    side = side,
                    capturedImage = capturedImage,
                    country = country,
                    documentType = documentType,
                    uploadManager = coordinator.uploadManager,
                    currentFeatureIndex = currentFeatureIndex + 1,
                    totalFeatures = totalFeatures,
                    onClose = onClose,
                    modifier = modifier,
                    onRetryCapture = { coordinator.retryCapture() },
                    onComplete = { response -> coordinator.complete(response) },
                    onStopWorkflow = { nextStep -> coordinator.complete(nextStep) },
                    onSkipBackSide = {
                        if (side == DocumentCaptureSide.FRONT) {
                            // Skipping the back side from a front quality check takes the same
                            // path as skipping the quality check on the front capture screen.
                            coordinator.didCaptureFront()
                        } else {
                            coordinator.uploadManager.reset()
                        }
                    },
                )
            } else {
                // If no image, go back to scan
                LaunchedEffect(Unit) { coordinator.retryCapture() }
            }
        }

        // Front upload is the only branch that checks for an OCR_BACK next step; both the
        // completion and stop paths then stay inside this flow by going to UPLOAD_BACK instead of
        // completing.
        DocumentScreen.UPLOAD_FRONT -> {
            DocumentUploadScreen(
                side = DocumentUploadSide.FRONT,
                country = country,
                documentType = documentType,
                uploadManager = coordinator.uploadManager,
                currentFeatureIndex = currentFeatureIndex + 1,
                totalFeatures = totalFeatures,
                showBackButton = coordinator.canGoBack,
                showScanButton = allowsCameraScan,
                onClose = onClose,
                modifier = modifier,
                onSelectionChanged = { type, cc -> coordinator.updateSelection(type, cc) },
                onGoBack = { coordinator.goBack() },
                onScanInstead = { coordinator.scanInstead() },
                onComplete = { response ->
                    // If there was an OCR_BACK handoff, route to upload back
                    if (response.nextStepEnum == SessionCurrentStep.OCR_BACK) {
                        // Any other next step hands the response to the coordinator, which
                        // finishes the document step.
                        coordinator.navigate(DocumentScreen.UPLOAD_BACK)
                    } else {
                        coordinator.complete(response)
                    }
                },
                onStopWorkflow = { nextStep ->
                    if (nextStep == SessionCurrentStep.OCR_BACK) {
                        // Mirrors the completion path above, but tests a bare step value rather
                        // than a response.
                        coordinator.navigate(DocumentScreen.UPLOAD_BACK)
                    } else {
                        coordinator.complete(nextStep)
                    }
                },
                onSkipBackSide = {
                    coordinator.navigate(DocumentScreen.UPLOAD_BACK)
                },
            )
        }

        // Back upload completes directly whatever step comes next, and skipping the back side does
        // nothing because this is already the back side.
        DocumentScreen.UPLOAD_BACK -> {
            DocumentUploadScreen(
                side = DocumentUploadSide.BACK,
                country = country,
                documentType = documentType,
                uploadManager = coordinator.uploadManager,
                currentFeatureIndex = currentFeatureIndex + 1,
                totalFeatures = totalFeatures,
                showBackButton = coordinator.canGoBack,
                showScanButton = allowsCameraScan,
                onClose = onClose,
                modifier = modifier,
                onSelectionChanged = { type, cc -> coordinator.updateSelection(type, cc) },
                onGoBack = { coordinator.goBack() },
                onScanInstead = { coordinator.scanInstead() },
                onComplete = { response -> coordinator.complete(response) },
                onStopWorkflow = { nextStep -> coordinator.complete(nextStep) },
                onSkipBackSide = {},
            )
        }
    }
}
