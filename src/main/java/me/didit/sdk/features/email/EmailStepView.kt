/*
 * Collects an email address and hands it to the shared code-verification step, which sends the
 * code and checks the entered one through the given API calls and reports each outcome through the
 * callbacks.
 */
package me.didit.sdk.features.email

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import me.didit.sdk.R
import me.didit.sdk.models.EmailVerifyRequest
import me.didit.sdk.models.VerifyCodeRequest
import me.didit.sdk.ui.components.CodeVerificationStep
import me.didit.sdk.ui.components.StepField

@Composable
fun EmailStepView(
    totalSteps: Int,
    currentIndex: Int,
    onDismiss: (() -> Unit)?,
    onCodeSent: () -> Unit,
    onVerified: () -> Unit,
    onError: () -> Unit,
) {
    // rememberSaveable keeps the typed address across configuration changes.
    var email by rememberSaveable { mutableStateOf("") }
    CodeVerificationStep(
        totalSteps, currentIndex, onDismiss,
        title = stringResource(R.string.steps_email_title),
        canSend = email.isNotBlank(),
        send = { sendEmailCode(EmailVerifyRequest(email.trim())) },
        check = { checkEmailCode(VerifyCodeRequest(it)) },
        onCodeSent, onVerified, onError,
    ) {
        StepField(email, { email = it }, stringResource(R.string.steps_email_label), KeyboardType.Email)
    }
}
