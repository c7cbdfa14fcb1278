package me.didit.sdk.core.utils

import kotlinx.coroutines.flow.StateFlow

object GeolocationManager {
    /** ISO alpha-2 code of the detected country. */
    val detectedCountry: StateFlow<String?> get() = TODO("owned by a later issue")

    val detectionAttempted: StateFlow<Boolean> get() = TODO("owned by a later issue")

    suspend fun detectCountry() {
        TODO("owned by a later issue")
    }
}
