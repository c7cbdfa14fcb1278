package me.didit.sdk.core.ml

import android.content.Context
import android.graphics.Bitmap
import java.io.File

class VideoSegmentRecorder(private val context: Context, private val isAudioRecordingEnabled: Boolean) {
    fun processFrame(bitmap: Bitmap) {
        TODO("owned by a later issue")
    }

    suspend fun start() {
        TODO("owned by a later issue")
    }

    fun stop(): List<File> = TODO("owned by a later issue")

    fun cleanup() {
        TODO("owned by a later issue")
    }
}
