/*
 * Shows one text field per question from the session's step data and submits the non-blank answers
 * as a QuestionnaireSubmission through submitStep. When there are no questions, the page draws
 * nothing and calls onSkipped. A non-null result from submitStep calls onAnswered, and a rejection
 * message is shown above Submit.
 */
package me.didit.sdk.features.questionnaire.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.launch
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.models.QuestionnaireSubmission
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.RejectedText
import me.didit.sdk.ui.components.StepField
import me.didit.sdk.ui.components.StepPage
import me.didit.sdk.ui.components.submitStep

/**
 * The session's questions, a text answer each (required ones marked), sent under [questionnaireId].
 * What the backend rejects shows its message; other failures go to [onError].
 */
@Composable
fun QuestionnaireStepView(
    questionnaireId: String,
    totalSteps: Int,
    currentIndex: Int,
    onDismiss: (() -> Unit)?,
    onAnswered: () -> Unit,
    onSkipped: () -> Unit,
    onError: () -> Unit,
) {
    // Read once on first composition; later changes to the session step data do not update the
    // questions.
    val questions = remember { DiditSdk.getSessionStepData()?.questionnaire?.questions.orEmpty() }
    if (questions.isEmpty()) {
        // LaunchedEffect(Unit) runs onSkipped once, not on every recomposition.
        LaunchedEffect(Unit) { onSkipped() }
        return
    }
    val answers = remember { mutableStateMapOf<String, String>() }
    var busy by remember { mutableStateOf(false) }
    // Cleared on each submit, so only the latest rejection is shown.
    var rejected by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    StepPage(currentIndex, totalSteps, onDismiss, stringResource(R.string.steps_questionnaire_title)) {
        questions.forEach { q ->
            StepField(answers[q.id].orEmpty(), { answers[q.id] = it }, if (q.required) "${q.text} *" else q.text)
        }
        rejected?.let { RejectedText(it) }
        PrimaryButton(
            stringResource(R.string.steps_submit),
            onClick = {
                busy = true
                rejected = null
                scope.launch {
                    // Blank answers are left out, so untouched questions are not sent. Required
                    // questions are not checked here; the backend decides.
                    val submission = QuestionnaireSubmission(questionnaireId, answers.filterValues { it.isNotBlank() })
                    // onAnswered runs only for a non-null result. busy is reset in both cases, so
                    // the user can edit and submit again.
                    if (submitStep({ submitQuestionnaire(submission) }, { rejected = it }, onError) != null) onAnswered()
                    busy = false
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
        )
    }
}
