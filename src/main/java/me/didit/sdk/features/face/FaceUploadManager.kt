package me.didit.sdk.features.face

import android.graphics.Bitmap
import kotlinx.coroutines.flow.StateFlow
import me.didit.sdk.features.face.models.FaceUploadState

/** Sends the face image and its video segments to the backend. */
class FaceUploadManager {
    val state: StateFlow<FaceUploadState> get() = TODO("owned by a later issue")

    suspend fun upload(bitmap: Bitmap, videoPaths: List<String>, isAuto: Boolean) {
        TODO("owned by a later issue")
    }

    fun reset() {
        TODO("owned by a later issue")
    }
}
