package me.didit.sdk

/** How the host app wants the verification flow to look and behave. */
data class Configuration(
    val defaultLivenessCamera: CameraLens = CameraLens.FRONT,
    val showLivenessCameraSwitchButton: Boolean = true,
    val showCloseButton: Boolean = true,
    val closeOnComplete: Boolean = false,
) {
    companion object {
        val DEFAULT = Configuration()
    }
}

enum class CameraLens { FRONT, BACK }
