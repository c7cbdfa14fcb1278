package me.didit.sdk.core.utils

import android.content.Context
import android.os.Process
import me.didit.sdk.core.network.CameraErrorCodes
import me.didit.sdk.core.network.EventService
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep

/** Records that a capture is under way, so a process that dies during it is reported at the next start. */
object CaptureCrashMarker {
    private const val PREFS = "didit_capture_marker"

    /** Written at once (commit), so the marker survives a crash right after it. */
    fun arm(context: Context, step: String, sessionId: String?) {
        prefs(context).edit()
            .putInt("pid", Process.myPid())
            .putString("step", step)
            .putString("session_id", sessionId)
            .putLong("armed_at", System.currentTimeMillis())
            .commit()
    }

    fun disarmCurrentProcess(context: Context) {
        val prefs = prefs(context)
        if (prefs.getInt("pid", 0) == Process.myPid()) prefs.edit().clear().apply()
    }

    /** Reports once, as CAPTURE_PROCESS_DEATH, a marker that another process left, and removes it. */
    fun reportPendingProcessDeath(context: Context) {
        val prefs = prefs(context)
        val pid = prefs.getInt("pid", 0)
        if (pid == 0 || pid == Process.myPid()) return
        val step = prefs.getString("step", null)
        val metadata = mapOf(
            "step" to step.orEmpty(),
            "session_id" to prefs.getString("session_id", null).orEmpty(),
            "armed_at" to prefs.getLong("armed_at", 0),
        )
        prefs.edit().clear().apply()
        EventService.cameraErrorLog(
            apiErrorCode = CameraErrorCodes.CAPTURE_PROCESS_DEATH,
            step = SessionEventStep.entries.firstOrNull { it.value == step } ?: SessionEventStep.FACE_PASSIVE_LIVENESS,
            component = SessionEventComponent.FACE_CAMERA,
            message = "The app's process ended during a capture",
            metadata = metadata,
        )
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
