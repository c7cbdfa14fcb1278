/*
 * Holds string codes for camera capture failures and detector-engine diagnostics, where each value
 * equals its constant's name, so a code seen in a payload maps straight back to its constant.
 */
package me.didit.sdk.core.network

object CameraErrorCodes {
    const val NO_VIDEO_BLOBS = "NO_VIDEO_BLOBS"
    const val NO_PERMISSIONS_GIVEN = "NO_PERMISSIONS_GIVEN"
    const val PHOTO_BLOB_NULL = "PHOTO_BLOB_NULL"
    const val UNEXPECTED_CAMERA_ERROR = "UNEXPECTED_CAMERA_ERROR"
    const val CAMERA_TIMEOUT = "CAMERA_TIMEOUT"
    const val CAMERA_RECOVERED_AFTER_STALL = "CAMERA_RECOVERED_AFTER_STALL"
    const val WORKER_SERVICE_ERROR = "WORKER_SERVICE_ERROR"
    const val CAPTURE_PROCESS_DEATH = "CAPTURE_PROCESS_DEATH"
    const val DETECTOR_ENGINE_SELECTED = "DETECTOR_ENGINE_SELECTED"
    const val DETECTOR_ENGINE_CANDIDATE_INIT_FAILED =
        "DETECTOR_ENGINE_CANDIDATE_INIT_FAILED"
    const val DETECTOR_INFERENCE_LATENCY = "DETECTOR_INFERENCE_LATENCY"
}
