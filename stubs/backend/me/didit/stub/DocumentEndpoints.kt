// Stand-in for the backend's document (OCR) endpoint, which can't be had here: it checks each
// uploaded side against the current step's settings and moves the session on after the last side.
package me.didit.stub

import javax.imageio.ImageIO

/**
 * `POST /v1/kyc/ocr/` multipart: `image` (a decodable picture), `side` (front or back), `document_type`
 * and `country` (alpha-3) that `documents_allowed` allows, and the capture's video segments as
 * non-empty `video_*` parts (none for a picked file), as face-analyze takes them. A front of anything
 * but a passport asks for the back (`OCR_BACK`); the last side advances the session. A bad request
 * gets 400 with a code.
 */
fun BackendStandIn.addDocumentEndpoints() {
    var frontType: String? = null
    handlers["/v1/kyc/ocr/"] = { request ->
        val parts = BackendStandIn.parts(request)
        fun text(name: String) = parts[name]?.second?.decodeToString()
        val type = text("document_type")
        val allowed = settings.getAsJsonObject("documents_allowed")?.getAsJsonArray(text("country"))?.map { it.asString }.orEmpty()
        when {
            parts["image"]?.second?.let { ImageIO.read(it.inputStream()) } == null -> BackendStandIn.json(400, mapOf("code" to "invalid_image"))
            parts.any { (name, part) -> name.startsWith("video_") && part.second.isEmpty() } -> BackendStandIn.json(400, mapOf("code" to "invalid_video"))
            type == null || type !in allowed -> BackendStandIn.json(400, mapOf("code" to "document_not_allowed"))
            text("side") == "front" && type != "passport" -> {
                frontType = type
                BackendStandIn.json(200, mapOf("next_step" to "OCR_BACK"))
            }
            text("side") == "front" || (text("side") == "back" && type == frontType) -> {
                frontType = null
                advance()
            }
            else -> BackendStandIn.json(400, mapOf("code" to "invalid_side"))
        }
    }
}
