package me.didit.sdk

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.lifecycleScope
import me.didit.sdk.ui.VerificationFlowContent
import me.didit.sdk.ui.flow.VerificationCoordinator

/** The SDK's own activity: runs the verification flow of the session that DiditSdk keeps. */
class VerificationActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val coordinator = VerificationCoordinator(lifecycleScope) { result ->
            DiditSdk.finish(result)
            finish()
        }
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
