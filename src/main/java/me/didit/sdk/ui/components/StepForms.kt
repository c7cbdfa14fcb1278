package me.didit.sdk.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import me.didit.sdk.R
import me.didit.sdk.core.network.ApiException
import me.didit.sdk.core.network.DiditApiService
import me.didit.sdk.core.network.StepRecovery
import me.didit.sdk.core.network.callApi
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager
import retrofit2.Response

/** Where an upload stands. */
enum class UploadState { IDLE, UPLOADING, DONE, FAILED }

/** A step's page: the steps header, a title, then [content] in a scrolling column. */
@Composable
internal fun StepPage(
    currentIndex: Int,
    totalSteps: Int,
    onDismiss: (() -> Unit)?,
    title: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    ScreenContainer {
        Column(Modifier.fillMaxSize()) {
            FeatureStepsHeader(currentStep = currentIndex + 1, totalSteps = totalSteps, onClose = onDismiss)
            Column(
                Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(DiditDimensions.spacingLG),
                verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
            ) {
                Text(title, style = DiditTypography.title, color = ThemeManager.primary)
                content()
            }
        }
    }
}

@Composable
internal fun StepText(text: String, color: Color = ThemeManager.secondary) {
    Text(text, style = DiditTypography.body, color = color)
}

@Composable
internal fun StepErrorText(text: String) = StepText(text, Color(0xFFDC2626))

@Composable
internal fun StepField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    modifier: Modifier = Modifier.fillMaxWidth(),
) {
    OutlinedTextField(
        value, onValueChange, modifier,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
    )
}

/** Says what an upload is doing; nothing before it starts. */
@Composable
internal fun UploadStateText(state: UploadState) {
    when (state) {
        UploadState.IDLE -> {}
        UploadState.UPLOADING -> StepText(stringResource(R.string.steps_uploading))
        UploadState.DONE -> StepText(stringResource(R.string.steps_uploaded))
        UploadState.FAILED -> StepErrorText(stringResource(R.string.steps_failed))
    }
}

/** The kinds of file a document upload takes in the system picker: an image or a PDF. */
internal val DOCUMENT_FILE_TYPES = arrayOf("image/*", "application/pdf")

/**
 * Runs [request]: its body, else null. A 4xx (something the backend rejects) goes to [onRejected]
 * with the backend's message (empty when it gave none); other failures (network, 5xx) to [onError].
 */
internal suspend fun <T> submitStep(
    request: suspend DiditApiService.() -> Response<T>,
    onRejected: (String) -> Unit,
    onError: () -> Unit,
): T? = try {
    callApi(request)
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    if (StepRecovery.shouldRecoverAfterPostFailure(e)) onError() else onRejected((e as? ApiException)?.detail.orEmpty())
    null
}

/** The backend's message for something it rejected, or a general one when it gave none. */
@Composable
internal fun RejectedText(message: String) = StepErrorText(message.ifEmpty { stringResource(R.string.steps_rejected) })

/**
 * The email and phone steps: [entry] takes the address or number, [send] sends it, then the user
 * enters the code they got and [check] checks it, or has it sent again. What the backend rejects
 * shows its message and lets the user retry; other failures go to [onError].
 */
@Composable
internal fun CodeVerificationStep(
    totalSteps: Int,
    currentIndex: Int,
    onDismiss: (() -> Unit)?,
    title: String,
    canSend: Boolean,
    send: suspend DiditApiService.() -> Response<Unit>,
    check: suspend DiditApiService.(code: String) -> Response<Unit>,
    onCodeSent: () -> Unit,
    onVerified: () -> Unit,
    onError: () -> Unit,
    entry: @Composable () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var sent by rememberSaveable { mutableStateOf(false) }
    var code by rememberSaveable { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var rejected by remember { mutableStateOf<String?>(null) }
    fun submit(request: suspend DiditApiService.() -> Response<Unit>, onDone: () -> Unit) {
        busy = true
        rejected = null
        scope.launch {
            if (submitStep(request, { rejected = it }, onError) != null) onDone()
            busy = false
        }
    }
    StepPage(currentIndex, totalSteps, onDismiss, title) {
        if (!sent) {
            entry()
            val onSent = { sent = true; onCodeSent() }
            PrimaryButton(stringResource(R.string.steps_send_code), { submit(send, onSent) }, Modifier.fillMaxWidth(), canSend && !busy)
        } else {
            StepText(stringResource(R.string.steps_code_sent))
            StepField(code, { code = it }, stringResource(R.string.steps_code), KeyboardType.Number)
            PrimaryButton(stringResource(R.string.steps_verify), { submit({ check(code.trim()) }, onVerified) }, Modifier.fillMaxWidth(), code.isNotBlank() && !busy)
            TextButton({ code = ""; submit(send) {} }, enabled = !busy) { Text(stringResource(R.string.steps_resend_code)) }
        }
        rejected?.let { RejectedText(it) }
    }
}
