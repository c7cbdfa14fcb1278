// Stand-in for the verification backend, which can't be had here: a MockWebServer that holds one
// session read from a JSON file and answers the endpoints the SDK calls. See the README.
package me.didit.stub

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The session file: `{"session_id", "session_token", "final_status", "settings": {...},
 * "steps": [{"step": "OCR", "settings": {...}}, ...]}`. A step's settings join the current-step
 * answer while it is the current step; the session's settings always do.
 */
class BackendStandIn(sessionJson: String) : Dispatcher() {
    private val session = gson.fromJson(sessionJson, JsonObject::class.java)
    private val steps = session.getAsJsonArray("steps").map { it.asJsonObject }
    val sessionId: String = session.get("session_id").asString
    val sessionToken: String = session.get("session_token").asString
    private val server = MockWebServer().also { it.dispatcher = this }

    /** Index of the current step in the session's steps; past the end, the session is done. */
    @Volatile var position = 0
        private set

    /** Every event the SDK sent. */
    val events = CopyOnWriteArrayList<RecordedRequest>()

    /** How many of the next requests fail with 503, as a backend that is down would. */
    @Volatile var failNextRequests = 0

    /** How many of the next submissions are carried out but answered with 503, as when the answer is lost. */
    @Volatile var loseNextAnswers = 0

    /** The endpoints of the steps' submissions, by path. */
    val handlers = mutableMapOf<String, (RecordedRequest) -> MockResponse>()

    init {
        addDocumentEndpoints()
        addFaceEndpoints()
        addKybEndpoints()
    }

    /** The email, phone, questionnaire, PoA, NFC-skip and document AI endpoints; `codes` holds the codes sent. */
    val stepEndpoints = StepEndpoints(this)

    val currentStep: String? get() = steps.getOrNull(position)?.get("step")?.asString

    /** The current step's settings. */
    val settings: JsonObject get() = steps.getOrNull(position)?.getAsJsonObject("settings") ?: JsonObject()

    /** Starts the server and points the SDK's base URLs at it. */
    fun start(): BackendStandIn {
        server.start()
        val url = server.url("/").toString().trimEnd('/')
        System.setProperty("didit.verificationBaseUrl", url)
        System.setProperty("didit.webBaseUrl", url)
        return this
    }

    fun stop() = server.shutdown()

    override fun dispatch(request: RecordedRequest): MockResponse {
        if (failNextRequests > 0) {
            failNextRequests--
            return json(503, mapOf("code" to "service_unavailable"))
        }
        // A page that a WebView loads carries the token in its URL.
        val token = request.getHeader("Session-Token") ?: request.requestUrl?.queryParameter("session_token")
        if (token != sessionToken) return json(401, mapOf("code" to "invalid_session_token"))
        val path = request.requestUrl?.encodedPath
        return when {
            path == "/v1/session/current-step/" && request.method == "GET" -> json(200, currentStepAnswer())
            path == "/v1/session/$sessionId/events/create/" -> {
                events += request
                json(201, emptyMap<String, Any>())
            }
            else -> handlers[path]?.invoke(request)?.let { answer ->
                if (loseNextAnswers == 0) return answer
                loseNextAnswers--
                json(503, mapOf("code" to "service_unavailable"))
            } ?: json(404, mapOf("code" to "not_found"))
        }
    }

    private fun currentStepAnswer(): JsonObject {
        val answer = session.getAsJsonObject("settings")?.deepCopy() ?: JsonObject()
        settings.entrySet().forEach { (k, v) -> answer.add(k, v) }
        answer.addProperty("session_id", sessionId)
        answer.addProperty("current_step", currentStep)
        answer.add("steps", gson.toJsonTree(steps.map { it.get("step").asString }))
        answer.addProperty("status", if (currentStep == null) session.get("final_status").asString else "In Progress")
        return answer
    }

    /** Moves the session to its next step and answers with it (null once the session is done). */
    fun advance(): MockResponse {
        position++
        return json(200, mapOf("next_step" to currentStep))
    }

    companion object {
        val gson: Gson = GsonBuilder().serializeNulls().create()

        fun json(code: Int, body: Any): MockResponse = MockResponse().setResponseCode(code)
            .setHeader("Content-Type", "application/json").setBody(gson.toJson(body))

        /** A refused request: 400 with the backend's error code and detail. */
        fun rejected(code: String, detail: String): MockResponse = json(400, mapOf("code" to code, "detail" to detail))

        /** A request's JSON body (an empty object when there is none). */
        fun body(request: RecordedRequest): JsonObject =
            gson.fromJson(request.body.clone().readUtf8(), JsonObject::class.java) ?: JsonObject()

        val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")

        /** The parts of a multipart request, by name: file name (or null) and bytes. */
        fun parts(request: RecordedRequest): Map<String, Pair<String?, ByteArray>> {
            val boundary = request.getHeader("Content-Type")?.toMediaType()?.parameter("boundary") ?: return emptyMap()
            val result = mutableMapOf<String, Pair<String?, ByteArray>>()
            MultipartReader(request.body.clone(), boundary).use { reader ->
                while (true) {
                    val part = reader.nextPart() ?: break
                    val disposition = part.headers["Content-Disposition"].orEmpty()
                    val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: continue
                    val fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                    result[name] = fileName to part.body.readByteArray()
                }
            }
            return result
        }
    }
}
