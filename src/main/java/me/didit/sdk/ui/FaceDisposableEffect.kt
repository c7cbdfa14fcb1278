/*
 * Effect body for a DisposableEffect that does no setup and ignores its scope, returning only a
 * FaceDisposable, so the face coordinator is cleaned up on disposal.
 */
package me.didit.sdk.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

import me.didit.sdk.features.face.FaceCoordinator

internal class FaceDisposableEffect(
    private val faceCoordinator: FaceCoordinator
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        return FaceDisposable(faceCoordinator)
    }
}
