package me.didit.example

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import me.didit.sdk.VerificationActivity
import me.didit.stub.BackendStandIn
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Runs the example host under Robolectric against the backend stand-in, with the session file that
 * `-Dsession=` names, and prints the texts of the screen the SDK shows (see the README).
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        // With no -Dsession the path falls back to example/session.json, taken relative to the
        // working directory.
        val backend = BackendStandIn(File(System.getProperty("session", "example/session.json")).readText()).start()
        val intent = Intent().putExtra("session_id", backend.sessionId).putExtra("session_token", backend.sessionToken)
        // setup() takes the host through onCreate, so startVerification runs here; under
        // Robolectric startActivity only records the intent.
        val host = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup().get()
        // nextStartedActivity is the intent that startVerification handed to startActivity, and it
        // is launched for real here. use closes the scenario before the backend stops.
        ActivityScenario.launch<VerificationActivity>(shadowOf(host).nextStartedActivity).use {
            // Polls until more than three texts are on screen, which is taken as the screen having
            // rendered; it fails after 5,000 ms.
            compose.waitUntil(5_000) { texts().size > 3 }
            println("Screen:\n" + texts().joinToString("\n") { "  $it" })
        }
        backend.stop()
    }

    /**
     * Walks every root's semantics tree level by level. An empty level becomes null, which ends
     * the sequence, and flatten joins the levels. Each node's Text list is mapped to plain
     * strings, and nodes without text add nothing.
     */
    private fun texts() = compose.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
        generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
    }.flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
}
