/*
 * Builds a VerificationCoordinator tied to lifecycleScope, so its coroutines end with the
 * activity. It sends both the back press and the close action to requestExit, and draws
 * VerificationFlowContent from the coordinator's state flows. When the coordinator hands over a
 * result, the host's callback runs through DiditSdk.finish and the activity then finishes.
 */
package me.didit.sdk

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.lifecycleScope
import me.didit.sdk.ui.VerificationFlowContent
import me.didit.sdk.ui.flow.VerificationCoordinator

/** The SDK's own activity: runs the verification flow of the session that DiditSdk keeps. */
class VerificationActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The lambda is the coordinator's end-of-flow callback, whether the flow completed or the
        // user exited.
        val coordinator = VerificationCoordinator(lifecycleScope) { result ->
            DiditSdk.finish(result)
            // DiditSdk.finish clears onResult after invoking it, so the host hears at most once
            // per startVerification.
            finish()
        }
        // Back leaves the flow as the close button does, so the host gets its outcome.
        onBackPressedDispatcher.addCallback(this) { coordinator.requestExit() }
        // Each flow is collected with collectAsState inside composition, so a new value recomposes
        // the content. The configuration is read from DiditSdk at each composition of this block.
        setContent {
            VerificationFlowContent(
                config = DiditSdk.getConfiguration() ?: Configuration.DEFAULT,
                onRequestExit = coordinator::requestExit,
                flowState = coordinator.flowState.collectAsState(),
                coordinator = coordinator,
                features = coordinator.features.collectAsState(),
                currentFeatureIndex = coordinator.currentFeatureIndex.collectAsState(),
                isBackendProcessing = coordinator.isBackendProcessing.collectAsState(),
                sessionStatus = coordinator.sessionStatus.collectAsState(),
                completionDisplayMode = coordinator.completionDisplayMode.collectAsState(),
                errorConfig = coordinator.errorConfig.collectAsState(),
            )
        }
    }
}
