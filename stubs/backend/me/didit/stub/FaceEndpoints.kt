// Part of the backend stand-in: the face-analyze endpoint and the active liveness page.
package me.didit.stub

import java.io.ByteArrayInputStream
import javax.imageio.ImageIO

/**
 * Face-analyze takes a decodable `face_image` and at least one non-empty `video_*` part, then moves
 * the session on. The active liveness page ends as the current step's setting
 * `active_liveness_status` says ("success" moves the session on) and redirects to `/sdk-result`.
 */
fun BackendStandIn.addFaceEndpoints() {
    handlers["/v1/face/analyze/"] = { request ->
        val parts = BackendStandIn.parts(request)
        val image = parts["face_image"]?.second?.let { ImageIO.read(ByteArrayInputStream(it)) }
        when {
            image == null -> BackendStandIn.json(400, mapOf("code" to "invalid_face_image", "detail" to "The face image does not decode"))
            parts.none { (name, part) -> name.startsWith("video_") && part.second.isNotEmpty() } ->
                BackendStandIn.json(400, mapOf("code" to "missing_video", "detail" to "No video segment was sent"))
            else -> advance()
        }
    }
    handlers["/session/$sessionId/active-liveness/"] = {
        val status = settings.get("active_liveness_status")?.asString ?: "success"
        if (status == "success") advance()
        okhttp3.mockwebserver.MockResponse().setHeader("Content-Type", "text/html")
            .setBody("<html><body><script>location.replace('/sdk-result?status=$status')</script></body></html>")
    }
}
