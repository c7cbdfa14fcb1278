// Stand-in for the backend's email, phone, questionnaire, proof-of-address, NFC-skip and document AI
// endpoints (the real backend can't be had here); BackendStandIn serves them.
package me.didit.stub

import com.google.gson.JsonObject
import me.didit.stub.BackendStandIn.Companion.EMAIL
import me.didit.stub.BackendStandIn.Companion.body
import me.didit.stub.BackendStandIn.Companion.json
import me.didit.stub.BackendStandIn.Companion.rejected
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import kotlin.random.Random

/** Checks each submission against the session and moves the session on; 400 with a code otherwise. */
class StepEndpoints(private val backend: BackendStandIn) {
    /** The code last sent to each address or number (also logged): what the user would receive. */
    val codes = ConcurrentHashMap<String, String>()
    private val sentTo = ConcurrentHashMap<String, String>()
    private val documentsReceived = mutableSetOf<String>()

    init {
        backend.handlers["/v1/email/verify/"] = { send(it, "email", "email", EMAIL) }
        backend.handlers["/v1/email/verify/check/"] = { check(it, "email", "EMAIL") }
        backend.handlers["/v1/phone/verify/"] = { send(it, "phone", "phone_number", Regex("\\+[1-9][0-9]{6,14}")) }
        backend.handlers["/v1/phone/verify/check/"] = { check(it, "phone", "PHONE") }
        backend.handlers["/v2/questionnaire/submit/"] = ::questionnaire
        backend.handlers["/v2/poa/ocr/"] = {
            if (imageOrPdf(BackendStandIn.parts(it)["document"]?.second)) backend.advance()
            else rejected("document_invalid", "The document is neither an image nor a PDF.")
        }
        backend.handlers["/v1/kyc/epassport/skip/"] = {
            if (backend.currentStep == "NFC") backend.advance() else rejected("wrong_step", "The session is at ${backend.currentStep}")
        }
        backend.handlers["/v3/document-ai/documents/"] = ::documentAi
    }

    private fun send(request: RecordedRequest, channel: String, field: String, format: Regex): MockResponse {
        val target = body(request).get(field)?.asString.orEmpty()
        if (!format.matches(target)) return rejected("invalid_$field", "Not a valid $field: '$target'.")
        val code = "%06d".format(Random.nextInt(1_000_000))
        codes[target] = code
        sentTo[channel] = target
        println("[BackendStandIn] $channel code for $target: $code")
        return json(200, emptyMap<String, Any>())
    }

    /** A right code moves past the step and its verification step. */
    private fun check(request: RecordedRequest, channel: String, step: String): MockResponse {
        val code = body(request).get("code")?.asString
        val target = sentTo[channel]
        if (code == null || code != codes[target]) return rejected("invalid_code", "The code is wrong.")
        codes.remove(target)
        if (backend.currentStep == step) backend.advance()
        return if (backend.currentStep == "${step}_VERIFICATION") backend.advance() else json(200, mapOf("next_step" to backend.currentStep))
    }

    private fun questionnaire(request: RecordedRequest): MockResponse {
        val asked = backend.settings.getAsJsonObject("questionnaire") ?: return rejected("no_questionnaire", "No questionnaire now.")
        val sent = body(request)
        if (sent.get("questionnaire_id")?.asString != asked.get("questionnaire_id")?.asString) {
            return rejected("unknown_questionnaire", "Another questionnaire.")
        }
        val answers = sent.getAsJsonObject("answers") ?: JsonObject()
        val unanswered = asked.getAsJsonArray("questions").map { it.asJsonObject }
            .filter { it.get("required")?.asBoolean == true && answers.get(it.get("id").asString)?.asString.isNullOrBlank() }
        if (unanswered.isEmpty()) return backend.advance()
        return rejected("answers_missing", "Please answer: " + unanswered.joinToString { it.get("text").asString })
    }

    /** A document the session asked for, with a file; the last of them moves the session on. */
    private fun documentAi(request: RecordedRequest): MockResponse {
        val parts = BackendStandIn.parts(request)
        val id = parts["document_id"]?.second?.decodeToString()
        val asked = backend.settings.getAsJsonArray("document_ai_documents")?.map { it.asJsonObject.get("id").asString }.orEmpty()
        if (id == null || id !in asked) return rejected("unknown_document", "The session did not ask for '$id'.")
        if (!imageOrPdf(parts["file"]?.second)) return rejected("file_invalid", "The file is neither an image nor a PDF.")
        documentsReceived += id
        if (!documentsReceived.containsAll(asked)) return json(200, mapOf("next_step" to backend.currentStep))
        documentsReceived.clear()
        return backend.advance()
    }

    /** A PDF, or an image that decodes. */
    private fun imageOrPdf(bytes: ByteArray?): Boolean =
        bytes != null && (bytes.decodeToString(0, minOf(5, bytes.size)) == "%PDF-" || ImageIO.read(bytes.inputStream()) != null)
}
