/*
 * Compose effect result whose dispose runs FaceCoordinator.cleanup when the owning
 * DisposableEffect leaves composition or restarts.
 */
package me.didit.sdk.ui

import androidx.compose.runtime.DisposableEffectResult

import me.didit.sdk.features.face.FaceCoordinator

internal class FaceDisposable(
    private val faceCoordinator: FaceCoordinator
) : DisposableEffectResult {
    override fun dispose() {
        faceCoordinator.cleanup()
    }
}
