package me.didit.example

import android.os.Bundle
import android.widget.TextView
import androidx.activity.ComponentActivity
import me.didit.sdk.DiditSdk

/** The example host app: starts the verification of the session in its intent and shows the outcome. */
class ExampleActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val outcome = TextView(this).apply { text = "Verification running" }
        setContentView(outcome)
        DiditSdk.startVerification(this, intent.getStringExtra("session_id")!!, intent.getStringExtra("session_token")!!) { result ->
            outcome.text = "Outcome: $result"
        }
    }
}
