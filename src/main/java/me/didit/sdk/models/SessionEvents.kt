/*
 * Fixed values that describe a session event: what happened, on which component, during which
 * step. Each carries the lowercase string used on the wire.
 */
package me.didit.sdk.models

enum class SessionEventType(val value: String) {
    FILE_UPLOADED("file_uploaded"),
    BUTTON_CLICKED("button_clicked"),
    CAMERA_ERROR("camera_error"),
    STEP_RENDERED("step_rendered"),
}

enum class SessionEventComponent(val value: String) {
    PRIMARY_BUTTON("primary_button"),
    FACE_CAMERA("face_camera"),
    DOCUMENT_CAMERA("document_camera"),
    SCREEN("screen"),
}

enum class SessionEventStep(val value: String) {
    DOCUMENT_SELECT_DOCUMENT_AND_COUNTRY("document_select_document_and_country"),
    FACE_PASSIVE_LIVENESS("face_passive_liveness"),
    DOCUMENT_CAPTURE("document_capture"),
}
