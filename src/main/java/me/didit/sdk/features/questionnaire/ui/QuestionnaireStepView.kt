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
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.core.network.callApi
import me.didit.sdk.models.QuestionnaireSubmission
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.StepField
import me.didit.sdk.ui.components.StepPage

/** The session's questions, a text answer each, sent under the questionnaire id [sessionId]. */
@Composable
fun QuestionnaireStepView(
    sessionId: String,
    totalSteps: Int,
    currentIndex: Int,
    onDismiss: (() -> Unit)?,
    onAnswered: () -> Unit,
    onSkipped: () -> Unit,
    onError: () -> Unit,
) {
    val questions = remember { DiditSdk.getSessionStepData()?.questionnaire?.questions.orEmpty() }
    if (questions.isEmpty()) {
        LaunchedEffect(Unit) { onSkipped() }
        return
    }
    val answers = remember { mutableStateMapOf<String, String>() }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    StepPage(currentIndex, totalSteps, onDismiss, stringResource(R.string.steps_questionnaire_title)) {
        questions.forEach { q -> StepField(answers[q.id].orEmpty(), { answers[q.id] = it }, q.text) }
        PrimaryButton(
            stringResource(R.string.steps_submit),
            onClick = {
                busy = true
                scope.launch {
                    try {
                        callApi { submitQuestionnaire(QuestionnaireSubmission(sessionId, answers.toMap())) }
                        onAnswered()
                    } catch (e: Exception) {
                        if (e !is CancellationException) onError()
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy && questions.all { !answers[it.id].isNullOrBlank() },
        )
    }
}
