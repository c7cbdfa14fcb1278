package me.didit.sdk.ui

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import me.didit.sdk.Configuration
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.nfc.NfcStepRegistry
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.document.DocumentCoordinator
import me.didit.sdk.features.document.ui.DocumentStepView
import me.didit.sdk.features.documentai.DocumentAiUploadManager
import me.didit.sdk.features.documentai.ui.DocumentAiStepView
import me.didit.sdk.features.email.EmailStepView
import me.didit.sdk.features.face.FaceCoordinator
import me.didit.sdk.features.face.ui.FaceStepView
import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.features.kyb.ui.KybStepView
import me.didit.sdk.features.phone.PhoneStepView
import me.didit.sdk.features.poa.PoaCoordinator
import me.didit.sdk.features.poa.ui.PoaStepView
import me.didit.sdk.features.questionnaire.ui.QuestionnaireStepView
import me.didit.sdk.models.SessionStatus
import me.didit.sdk.models.session.CompletionDisplayMode
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.flow.ErrorConfig
import me.didit.sdk.ui.flow.FeatureType
import me.didit.sdk.ui.flow.FlowState
import me.didit.sdk.ui.flow.VerificationCoordinator
import me.didit.sdk.ui.screens.FeatureTransitionScreen
import me.didit.sdk.ui.screens.ResubmitInfoScreen
import me.didit.sdk.ui.screens.StartKYCScreen
import me.didit.sdk.ui.screens.VerificationDoneScreen
import me.didit.sdk.ui.screens.VerificationErrorScreen

/**
 * Dispatches the active [FlowState] to the corresponding feature step view.
 */
@Composable
internal fun VerificationFlowContent(
    config: Configuration,
    onRequestExit: () -> Unit,
    flowState: State<FlowState>,
    coordinator: VerificationCoordinator,
    features: State<List<FeatureType>>,
    currentFeatureIndex: State<Int>,
    isBackendProcessing: State<Boolean>,
    sessionStatus: State<SessionStatus>,
    completionDisplayMode: State<CompletionDisplayMode>,
    errorConfig: State<ErrorConfig?>
) {
    when (val state = flowState.value) {
        is FlowState.Start -> {
            // Only provide dismiss callback if showCloseButton is true
            val onDismiss = if (config.showCloseButton) onRequestExit else null
            StartKYCScreen(
                features = features.value,
                currentFeatureIndex = currentFeatureIndex.value,
                onStart = { coordinator.start() },
                onDismiss = onDismiss
            )
        }

        is FlowState.Transition -> {
            // Show transition screen between features
            // Only provide dismiss callback if showCloseButton is true
            val onDismiss = if (config.showCloseButton) onRequestExit else null
            // The progress shown is currentFeatureIndex out of the number of features. For
            // example, index 1 with 4 features means the second of four.
            FeatureTransitionScreen(
                step = state.step,
                instanceNumber = state.instanceNumber,
                currentIndex = currentFeatureIndex.value,
                totalSteps = features.value.size,
                onDismiss = onDismiss,
                onContinue = {
                    // Activate current feature only after continue button is pressed
                    coordinator.activateFeature(state.feature, state.instanceNumber)
                }
            )
        }

        is FlowState.Step -> {
            when (state.step) {
                SessionCurrentStep.QUESTIONNAIRE -> {
                    // A questionnaire id from the session step data is used when present.
                    // Otherwise a randomly generated UUID is used.
                    val questionnaireId =
                        DiditSdk.sessionStepData?.questionnaire?.questionnaireId ?: java.util.UUID.randomUUID().toString()
                    // Only provide dismiss callback if showCloseButton is true
                    val onDismiss = if (config.showCloseButton) onRequestExit else null
                    // onError exits through onRequestExit whatever showCloseButton is. onSkipped
                    // hands the step back to the coordinator rather than completing it.
                    QuestionnaireStepView(
                        questionnaireId = questionnaireId,
                        totalSteps = features.value.size,
                        currentIndex = currentFeatureIndex.value,
                        onDismiss = onDismiss,
                        onAnswered = { coordinator.completeCurrentFeature() },
                        onSkipped = { coordinator.skipUnsupportedStep() },
                        onError = onRequestExit
                    )
                }

                SessionCurrentStep.OCR, SessionCurrentStep.OCR_BACK -> {
                    // Keep the same coordinator across recompositions
                    val documentCoordinator = remember { DocumentCoordinator() }

                    // LaunchedEffect is keyed on the flow state object, so moving from OCR to
                    // OCR_BACK stays in this branch and keeps the remembered DocumentCoordinator,
                    // but calls startDocumentFlow again with the new step. Recomposition with the
                    // same state does not call it again.
                    LaunchedEffect(flowState.value) {
                        startDocumentFlow(documentCoordinator, state.step, coordinator)
                    }

                    // Only provide dismiss callback if showCloseButton is true
                    val onDismiss = if (config.showCloseButton) onRequestExit else null
                    // onComplete does nothing here. The flow coordinator is passed to
                    // startDocumentFlow instead.
                    DocumentStepView(
                        coordinator = documentCoordinator,
                        totalFeatures = features.value.size,
                        currentFeatureIndex = currentFeatureIndex.value,
                        onClose = onDismiss,
                        onComplete = {}
                    )
                }

                SessionCurrentStep.NFC -> {
                    // NFC step - always render via registry
                    // Only provide dismiss callback if showCloseButton is true
                    val onDismiss = if (config.showCloseButton) onRequestExit else null
                    // Completion is reported straight to the flow coordinator from the registry's
                    // onFinished callback.
                    NfcStepRegistry.Render(
                        currentIndex = currentFeatureIndex.value,
                        totalSteps = features.value.size,
                        onDismiss = onDismiss,
                        onFinished = {
                            coordinator.completeCurrentFeature()
                        }
                    )
                }

                SessionCurrentStep.PROOF_OF_ADDRESS -> {
                    val poaCoordinator = remember { PoaCoordinator() }
                    LaunchedEffect(flowState.value) {
                        startPoa(poaCoordinator, coordinator)
                    }

                    // Only provide dismiss callback if showCloseButton is true
                    val onDismiss = if (config.showCloseButton) onRequestExit else null
                    // onFinished does nothing here. The flow coordinator is passed to
                    // startPoa instead.
                    PoaStepView(
                        coordinator = poaCoordinator,
                        totalSteps = features.value.size,
                        currentIndex = currentFeatureIndex.value,
                        onDismiss = onDismiss,
                        onFinished = {}
                    )
                }

                SessionCurrentStep.PHONE, SessionCurrentStep.PHONE_VERIFICATION -> {
                    // Only provide dismiss callback if showCloseButton is true
                    val onDismiss = if (config.showCloseButton) onRequestExit else null
                    // onError exits through onRequestExit even when showCloseButton is false, so
                    // hiding the close button does not block this exit.
                    PhoneStepView(
                        totalSteps = features.value.size,
                        currentIndex = currentFeatureIndex.value,
                        onDismiss = onDismiss,
                        onCodeSent = {
                            coordinator.onCodeSent()
                        },
                        onVerified = {
                            coordinator.completeCurrentFeature()
                        },
                        onError = onRequestExit
                    )
                }

                SessionCurrentStep.EMAIL, SessionCurrentStep.EMAIL_VERIFICATION -> {
                    // Only provide dismiss callback if showCloseButton is true
                    val onDismiss = if (config.showCloseButton) onRequestExit else null
                    // onError exits through onRequestExit even when showCloseButton is false, so
                    // hiding the close button does not block this exit.
                    EmailStepView(
                        totalSteps = features.value.size,
                        currentIndex = currentFeatureIndex.value,
                        onDismiss = onDismiss,
                        onCodeSent = {
                            coordinator.onCodeSent()
                        },
                        onVerified = {
                            coordinator.completeCurrentFeature()
                        },
                        onError = onRequestExit
                    )
                }

                SessionCurrentStep.FACE,
                SessionCurrentStep.LIVENESS,
                SessionCurrentStep.FACE_MATCH,
                SessionCurrentStep.AGE_ESTIMATION -> {
                    val faceCoordinator = remember { FaceCoordinator() }

                    LaunchedEffect(flowState.value) {
                        startFace(faceCoordinator, coordinator)
                    }

                    // The key is the remembered coordinator, so recomposition does not run
                    // cleanup. It runs only when this branch leaves composition, for example when
                    // the flow moves to a non-face step or the whole content is disposed.
                    DisposableEffect(faceCoordinator) {
                        onDispose {
                            faceCoordinator.cleanup()
                        }
                    }

                    // Only provide dismiss callback if showCloseButton is true
                    val onDismiss = if (config.showCloseButton) onRequestExit else null
                    // FACE, LIVENESS, FACE_MATCH and AGE_ESTIMATION all render this one view. The
                    // backend-processing flag is read on every recomposition so the view follows
                    // it live.
                    FaceStepView(
                        coordinator = faceCoordinator,
                        currentIndex = currentFeatureIndex.value,
                        totalSteps = features.value.size,
                        onDismiss = onDismiss,
                        isBackendProcessing = isBackendProcessing.value
                    )
                }

                // KYB steps
                SessionCurrentStep.KYB_REGISTRY,
                SessionCurrentStep.KYB_COMPANY_AML,
                SessionCurrentStep.KYB_DOCUMENTS,
                SessionCurrentStep.KYB_KEY_PEOPLE -> {
                    val kybCoordinator = remember { KybCoordinator() }

                    // All four KYB steps share this branch and the same KybCoordinator. A new
                    // step's state re-invokes startKyb with that step instead of creating a new
                    // coordinator.
                    LaunchedEffect(flowState.value) {
                        startKyb(kybCoordinator, state.step, coordinator)
                    }

                    // Only provide dismiss callback if showCloseButton is true
                    val onDismiss = if (config.showCloseButton) onRequestExit else null
                    KybStepView(
                        coordinator = kybCoordinator,
                        totalSteps = features.value.size,
                        currentIndex = currentFeatureIndex.value,
                        onDismiss = onDismiss
                    )
                }

                // These steps have no view of their own. Dismissing the done screen completes the
                // whole verification, not just the current feature.
                SessionCurrentStep.AML,
                SessionCurrentStep.DATABASE_VALIDATION,
                SessionCurrentStep.IP_ANALYSIS -> {
                    // Steps without their own view show the done screen
                    VerificationDoneScreen(
                        status = sessionStatus.value,
                        onDismiss = { coordinator.completeVerification() },
                        completionDisplayMode = completionDisplayMode.value
                    )
                }

                SessionCurrentStep.DOCUMENT_AI -> {
                    val context = LocalContext.current
                    val uploadManager = remember { DocumentAiUploadManager(context) }
                    val documentAiDocuments = DiditSdk.sessionStepData?.documentAiDocuments ?: emptyList()

                    // The upload manager is remembered once per entry into this branch, and its
                    // completion is wired again on each new flow state object. When there is no
                    // session step data, the view receives an empty document list.
                    LaunchedEffect(flowState.value) {
                        startDocumentAi(uploadManager, coordinator)
                    }

                    // Only provide dismiss callback if showCloseButton is true
                    val onDismiss = if (config.showCloseButton) onRequestExit else null
                    DocumentAiStepView(
                        uploadManager = uploadManager,
                        documentAiDocuments = documentAiDocuments,
                        totalSteps = features.value.size,
                        currentIndex = currentFeatureIndex.value,
                        onDismiss = onDismiss
                    )
                }

                else -> {
                    // Unrecognised steps render nothing, and the warning is logged only when SDK
                    // logging is enabled.
                    if (SdkLogger.isEnabled()) {
                        Log.w("DiditSDK", "[VerificationFlow] Unknown step type: ${state.step.value}")
                    }
                }
            }
        }

        is FlowState.ResubmitInfo -> {
            // Continuing is left to the coordinator, which decides the next state.
            ResubmitInfoScreen(onContinue = { coordinator.continueFromResubmitInfo() })
        }

        is FlowState.Done -> {
            // Check if auto-close is enabled in config
            if (config.closeOnComplete) {
                // Auto-close without showing done screen
                LaunchedEffect(Unit) {
                    coordinator.completeVerification()
                }
            } else {
                VerificationDoneScreen(
                    status = sessionStatus.value,
                    onDismiss = { coordinator.completeVerification() },
                    completionDisplayMode = completionDisplayMode.value
                )
            }
        }

        is FlowState.Error -> {
            // A null error config falls back to ErrorConfig.DEFAULT.
            val resolvedErrorConfig = errorConfig.value ?: ErrorConfig.DEFAULT
            // The error screen always gets a dismiss action, whatever showCloseButton is, and it
            // routes through coordinator.requestExit.
            VerificationErrorScreen(
                errorConfig = resolvedErrorConfig,
                onRetry = { coordinator.retryFromError() },
                onDismiss = { coordinator.requestExit() }
            )
        }
    }
}
